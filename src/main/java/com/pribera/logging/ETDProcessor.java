/*
 * Runs a background profiler over one database connection. It installs a server-side trace event
 * session along with helper events, tables and a temporary procedure. A worker thread then polls
 * the server directory where the session writes its trace files, reads each file back through the
 * connection, and turns the records into operations on the shared Operations model. Request and
 * response records of one connection are paired through a per-connection record cache, so a
 * response ends the operation its request opened. Other threads only set request flags under this
 * object's lock, which the worker acts on each two-second tick; listeners and the profiling update
 * run on the Swing event dispatch thread.
 */
package com.pribera.logging;

import com.sybase.asa.common.DatabaseVersion;
import com.sybase.util.Dbg;
import com.sybase.util.SQLUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Implements Runnable so that the instance itself is the body of the worker thread created by
 * start(). That thread is meant to be the only user of the file position fields, the record cache
 * and the connection's statements while it runs.
 */
class ETDProcessor implements Runnable {
    
    /**
     * Shared source of localized messages. Every ETDProcessorException and every wrapped
     * SQLException this class creates takes its message from here by key.
     */
    private static LoggingBundleBase _bundle = LoggingBundle.getBundle();

    // How often the processor checks for new ETD files
    private static final int POLLING_INTERVAL_MS = 2000;
    
    // The file prefix to use for ETD files
    private static final String ETD_FILE_PREFIX = "log";
    
    private static final int MAX_FILES_PER_POLLING_INTERVAL = 2;

    /**
     * Owner of the helper events and tables created on the server. dropDatabaseEventIfExists only
     * drops an event owned by this user. The profiling procedure separately leaves out objects
     * whose owner has the same name.
     */
    private static final String DATABASE_OBJECT_OWNER = "dbo";

    /**
     * Root of every server-side name the profiler creates: the session, the trace file directory,
     * the helper tables and the procedure. Through TRACE_EVENT_NAME_PREFIX it also starts the
     * names of the trace events and the database events.
     */
    private static final String LOGGING_NAME_PREFIX = "SQLAProfiler";
    /**
     * Names that start with this prefix count as the profiler's own. isInternalOperation filters
     * them out, getDatabaseInfo leaves them out of the user event list, and processData gives them
     * the default severity.
     */
    static final String TRACE_EVENT_NAME_PREFIX = LOGGING_NAME_PREFIX + "_";

    /**
     * getDatabaseInfo looks this name up to detect a started session left by another profiler
     * instance; install drops and recreates it.
     */
    private static final String TRACE_EVENT_SESSION_NAME = LOGGING_NAME_PREFIX;

    // This directory is created underneath the server's temp directory
    private static final String ETD_DIRECTORY_NAME = LOGGING_NAME_PREFIX;
    
    /**
     * Table of connection numbers that belong to profilers sharing the session. install recreates
     * it holding only this connection, start() adds this connection when joining an existing
     * session, and refreshProfilerConnectionIDs reads it so that events from those connections are
     * skipped.
     */
    private final String CONNECTION_ID_TABLE_NAME = LOGGING_NAME_PREFIX + "_connIDs";

    /**
     * Trace event that carries the serialized ETDProcessorOptions. install notifies it once, right
     * after the session starts, so the options are written into the trace files.
     */
    static final String LOGGING_OPTIONS_TRACE_EVENT_NAME = TRACE_EVENT_NAME_PREFIX + "LoggingOptions";
    /**
     * The trace event and the scheduled database event share this name. The trace event carries
     * the CPU, disk, network and active request figures sampled every five seconds.
     */
    static final String BASIC_STATS_TRACE_EVENT_NAME = TRACE_EVENT_NAME_PREFIX + "BasicStats";
    private static final String BASIC_STATS_EVENT_NAME = TRACE_EVENT_NAME_PREFIX + "BasicStats";
    /**
     * Global temporary table that holds the previous statistics sample, so each firing of the
     * statistics event can compute rates from the difference to the last one.
     */
    private static final String BASIC_STATS_TABLE_NAME = DATABASE_OBJECT_OWNER + "." + TRACE_EVENT_NAME_PREFIX + "BasicStats";
    /**
     * Trace event notified by the connect event handler with a connection's option list and, for
     * connections caught mid-statement, its current statement and lock.
     */
    static final String CONNECTION_OPTIONS_TRACE_EVENT_NAME = TRACE_EVENT_NAME_PREFIX + "ConnectionOptions";
    private static final String CONNECTION_OPTIONS_EVENT_NAME = TRACE_EVENT_NAME_PREFIX + "ConnectionOptions";
    static final String DEADLOCK_INFO_TRACE_EVENT_NAME = TRACE_EVENT_NAME_PREFIX + "DeadlockInfo";
    private static final String DEADLOCK_INFO_EVENT_NAME = TRACE_EVENT_NAME_PREFIX + "DeadlockInfo";
    /**
     * Same name as the deadlock event. The table keeps the last reported deadlock snapshot id, so
     * each deadlock firing reports only newer snapshots.
     */
    private static final String DEADLOCK_INFO_LAST_ID_TABLE = DATABASE_OBJECT_OWNER + "." + TRACE_EVENT_NAME_PREFIX + "DeadlockInfo";
    
    private static final int PROFILING_DATA_DELAY = 2000;
    
    /**
     * The delay before a scheduled profiling data refresh is requested.
     */
    private static final int LONGEST_PROFILING_REFRESH_DELAY = 2000;

    //
    // System operation names
    //
    static final String SYS_ConsoleLog_Error = "SYS_ConsoleLog_Error";
    /**
     * These strings are the server's system trace event names. processData switches on them, and
     * its default branch ignores any other name starting with SYS_.
     */
    static final String SYS_ConsoleLog_Information = "SYS_ConsoleLog_Information";
    static final String SYS_ConsoleLog_Warning = "SYS_ConsoleLog_Warning";
    static final String SYS_HTTP_Log = "SYS_HTTP_Log";
    static final String SYS_RLL_ConnectionError = "SYS_RLL_ConnectionError";
    static final String SYS_RLL_ReqConnect = "SYS_RLL_ReqConnect";
    static final String SYS_RLL_ResConnect = "SYS_RLL_ResConnect";
    static final String SYS_RLL_Connect = "SYS_RLL_Connect";
    static final String SYS_RLL_Disconnect = "SYS_RLL_Disconnect";
    static final String SYS_RLL_ReqStatementExecute = "SYS_RLL_ReqStatementExecute";
    static final String SYS_RLL_ResStatementExecute = "SYS_RLL_ResStatementExecute";
    static final String SYS_RLL_ReqStatementDrop = "SYS_RLL_ReqStatementDrop";
    static final String SYS_RLL_ResStatementDrop = "SYS_RLL_ResStatementDrop";
    static final String SYS_RLL_ReqPrepare = "SYS_RLL_ReqPrepare";
    static final String SYS_RLL_ResPrepare = "SYS_RLL_ResPrepare";
    static final String SYS_RLL_ReqCachedDropStatement = "SYS_RLL_ReqCachedDropStatement";
    static final String SYS_RLL_ResCachedDropStatement = "SYS_RLL_ResCachedDropStatement";
    static final String SYS_RLL_ReqStatementValidate = "SYS_RLL_ReqStatementValidate";
    static final String SYS_RLL_ResStatementValidate = "SYS_RLL_ResStatementValidate";
    static final String SYS_RLL_ReqCursorFetch = "SYS_RLL_ReqCursorFetch";
    static final String SYS_RLL_ResCursorFetch = "SYS_RLL_ResCursorFetch";
    static final String SYS_RLL_ReqCursorOpen = "SYS_RLL_ReqCursorOpen";
    static final String SYS_RLL_ResCursorOpen = "SYS_RLL_ResCursorOpen";
    static final String SYS_RLL_ReqCursorClose = "SYS_RLL_ReqCursorClose";
    static final String SYS_RLL_ResCursorClose = "SYS_RLL_ResCursorClose";
    static final String SYS_RLL_ResCursorCloseByName = "SYS_RLL_ResCursorCloseByName";
    static final String SYS_RLL_DBCursorPlan = "SYS_RLL_DBCursorPlan";
    static final String SYS_RLL_HostVariable = "SYS_RLL_HostVariable";
    static final String SYS_RLL_StartProcedure = "SYS_RLL_StartProcedure";
    static final String SYS_RLL_StopProcedure = "SYS_RLL_StopProcedure";
    static final String SYS_RLL_EventHandlerBegin = "SYS_RLL_EventHandlerBegin";
    static final String SYS_RLL_EventHandlerEnd = "SYS_RLL_EventHandlerEnd";
    static final String SYS_RLL_StartEventHandler = "SYS_RLL_StartEventHandler";
    static final String SYS_RLL_StopEventHandler = "SYS_RLL_StopEventHandler";
    static final String SYS_Task_CheckpointBegin = "SYS_Task_CheckpointBegin";
    static final String SYS_Task_CheckpointEnd = "SYS_Task_CheckpointEnd";
    static final String SYS_Task_DBCleanerBegin = "SYS_Task_DBCleanerBegin";
    static final String SYS_Task_DBCleanerEnd = "SYS_Task_DBCleanerEnd";
    static final String SYS_Task_BackupBegin = "SYS_Task_BackupBegin";
    static final String SYS_Task_BackupEnd = "SYS_Task_BackupEnd";
    static final String SYS_Task_CacheResizeBegin = "SYS_Task_CacheResizeBegin";
    static final String SYS_Task_CacheResizeEnd = "SYS_Task_CacheResizeEnd";
    static final String SYS_Task_CalibrateBegin = "SYS_Task_CalibrateBegin";
    static final String SYS_Task_CalibrateEnd = "SYS_Task_CalibrateEnd";
    static final String SYS_Task_SetMultiprogrammingLevelBegin = "SYS_Task_SetMultiprogrammingLevelBegin";
    static final String SYS_Task_SetMultiprogrammingLevelEnd = "SYS_Task_SetMultiprogrammingLevelEnd";
    static final String SYS_Task_ReorganizeTableBegin = "SYS_Task_ReorganizeTableBegin";
    static final String SYS_Task_ReorganizeTableEnd = "SYS_Task_ReorganizeTableEnd";
    static final String SYS_RLL_ConnectionBlock = "SYS_RLL_ConnectionBlock";
    static final String SYS_RLL_ConnectionUnBlock = "SYS_RLL_ConnectionUnBlock";
    static final String SYS_RLL_StartTrigger = "SYS_RLL_StartTrigger";
    static final String SYS_RLL_StopTrigger = "SYS_RLL_StopTrigger";
    
    static final String SYS_RLL_ReqExecuteImmediate = "SYS_RLL_ReqExecuteImmediate";
    static final String SYS_RLL_ResExecuteImmediate = "SYS_RLL_ResExecuteImmediate";
    static final String SYS_RLL_ResRollback = "SYS_RLL_ResRollback";
    static final String SYS_RLL_ReqRollback = "SYS_RLL_ReqRollback";
    static final String SYS_RLL_ReqCommit = "SYS_RLL_ReqCommit";
    static final String SYS_RLL_ResCommit = "SYS_RLL_ResCommit";        
    
    /**
     * The system ETD events that are logged when system operations are logged.
     */
    static final TraceEvent[] AllSystemTraceEvents = {
        
        // Engine messages
        new TraceEvent( SYS_ConsoleLog_Error, 100 ),
        new TraceEvent( SYS_ConsoleLog_Information, 200 ),
        new TraceEvent( SYS_ConsoleLog_Warning, 150 ),
        new TraceEvent( SYS_HTTP_Log, 250 ),
        
        // Regular events
        new TraceEvent( SYS_RLL_ReqConnect, 200 ),
        new TraceEvent( SYS_RLL_ResConnect, 200 ),
        new TraceEvent( SYS_RLL_ReqPrepare, 200 ),
        new TraceEvent( SYS_RLL_ResPrepare, 200 ),
        new TraceEvent( SYS_RLL_ReqStatementDrop, 200 ),
        new TraceEvent( SYS_RLL_ResStatementDrop, 200 ),
        new TraceEvent( SYS_RLL_ReqStatementExecute, 200 ),
        new TraceEvent( SYS_RLL_ResStatementExecute, 200 ),
        new TraceEvent( SYS_RLL_ReqCursorOpen, 200 ),
        new TraceEvent( SYS_RLL_ResCursorOpen, 200 ),
        new TraceEvent( SYS_RLL_ReqCursorClose, 200 ),
        new TraceEvent( SYS_RLL_ResCursorClose, 200 ),
        new TraceEvent( SYS_RLL_ReqCursorFetch, 200 ),
        new TraceEvent( SYS_RLL_ResCursorFetch, 200 ),
        new TraceEvent( SYS_RLL_ReqCommit, 200 ),
        new TraceEvent( SYS_RLL_ResCommit, 200 ),        
        new TraceEvent( SYS_RLL_ReqRollback, 200 ),
        new TraceEvent( SYS_RLL_ResRollback, 200 ),
        new TraceEvent( SYS_RLL_ReqExecuteImmediate, 200 ),
        new TraceEvent( SYS_RLL_ResExecuteImmediate, 200 ),
        new TraceEvent( SYS_RLL_DBCursorPlan, 200 ),

        new TraceEvent( SYS_RLL_ConnectionError, 100 ),
        new TraceEvent( SYS_RLL_Connect, 200 ),
        new TraceEvent( SYS_RLL_Disconnect, 200 ),
        new TraceEvent( SYS_RLL_ConnectionBlock, 200 ),
        new TraceEvent( SYS_RLL_ConnectionUnBlock, 200 ),
        
        // Stored procedure stuff
        new TraceEvent( SYS_RLL_StartProcedure, 200 ),
        new TraceEvent( SYS_RLL_StopProcedure, 200 ),
        new TraceEvent( SYS_RLL_StartTrigger, 200 ),
        new TraceEvent( SYS_RLL_StopTrigger, 200 ),
        
        new TraceEvent( SYS_RLL_HostVariable, 200 ),
        
        new TraceEvent( SYS_RLL_ResCursorCloseByName, 200 ),
        
        // Database event handlers
        new TraceEvent( SYS_RLL_StartEventHandler, 200 ),
        new TraceEvent( SYS_RLL_StopEventHandler, 200 ),
        new TraceEvent( SYS_RLL_EventHandlerBegin, 200 ),
        new TraceEvent( SYS_RLL_EventHandlerEnd, 200 ),
        
        new TraceEvent( SYS_RLL_ReqCachedDropStatement, 200 ),
        new TraceEvent( SYS_RLL_ResCachedDropStatement, 200 ),
        new TraceEvent( SYS_RLL_ReqStatementValidate, 200 ),
        new TraceEvent( SYS_RLL_ResStatementValidate, 200 ),
        
        // Server tasks
        new TraceEvent( SYS_Task_CheckpointBegin, 200 ),
        new TraceEvent( SYS_Task_CheckpointEnd, 200 ),
        new TraceEvent( SYS_Task_DBCleanerBegin, 200 ),
        new TraceEvent( SYS_Task_DBCleanerEnd, 200 ),
        new TraceEvent( SYS_Task_BackupBegin, 200 ),
        new TraceEvent( SYS_Task_BackupEnd, 200 ),
        new TraceEvent( SYS_Task_CacheResizeBegin, 200 ),
        new TraceEvent( SYS_Task_CacheResizeEnd, 200 ),
        new TraceEvent( SYS_Task_CalibrateBegin, 200 ),
        new TraceEvent( SYS_Task_CalibrateEnd, 200 ),
        new TraceEvent( SYS_Task_SetMultiprogrammingLevelBegin, 200 ),
        new TraceEvent( SYS_Task_SetMultiprogrammingLevelEnd, 200 ),
        new TraceEvent( SYS_Task_ReorganizeTableBegin, 200 ),
        new TraceEvent( SYS_Task_ReorganizeTableEnd, 200 )
    };

    /**
     * Owned by this processor: disconnect() closes it and sets it to null, and uninstall treats
     * null as already uninstalled. After start() the worker thread issues its statements on it,
     * and getTotalETDFileSize opens its own statement on it.
     */
    private Connection _connection;

    /**
     * Model that receives every operation built from the trace records. processData calls it on
     * the worker thread, while the profiling update is posted to the EDT.
     */
    private Operations _operations;
    /**
     * Replaced by setOptions and read by install. When a started session already exists,
     * getDatabaseInfo overwrites its fields with what the server reports, so callers see the
     * settings the session actually runs with.
     */
    private ETDProcessorOptions _options;

    /**
     * The connection ID for this connection
     */
    private int _myConnectionID;

    /**
     * Connection IDs used by the profiler itself; events from these connections are ignored.
     */
    private HashSet<Integer> _profilerConnectionIDs = new HashSet<Integer>();

    /**
     * User ID.
     */
    private String _myUserID;

    /**
     * Whether the logging session exists already, so we shouldn't
     * create it here.
     */
    private boolean _loggingSessionExists;

    /**
     * Location for ETD files
     */
    private String _etdDir;
    
    /**
     * Read on the EDT by the fire methods. They copy it to an array first, so a listener may
     * remove itself during a callback.
     */
    private ArrayList<ETDProcessorListener> _listeners = new ArrayList<ETDProcessorListener>();

    private boolean _printOperations = false;

    /**
     * Time of the last scan
     */
    private long _lastScanTime;
    
    //------------------------------------
    // State & Thread Control
    //------------------------------------
    
    /**
     * Worker Thread to perform scanning and fetches.
     */
    private Thread _workerThread;
    
    /**
     * If true, the worker thread does not scan for ETD files.
     */
    private boolean _paused = false;
    /**
     * Request flags that deleteETDFiles and stop() set under this object's lock; the worker reads
     * them in run() once per tick.
     */
    private boolean _deleteFilesRequested = false;
    private boolean _shutdownRequested = false;
    private boolean _uninstallRequested = false;
    
    //------------------------------------
    // Profiling State & Control
    //------------------------------------
    
    /**
     * Timer that requests a profiling data refresh after a delay.
     */
    private Timer _profilingTimer;
    
    /**
     * Last time that we actually fetched the profiling data from the server.
     */
    private long _profilingLastRefreshTime;
    
    /**
     * Whether a profiling data refresh from the server has been requested.
     */
    private boolean _profilingRefreshRequested;

    /**
     * Whether the profiling data resetting has been requested.
     */
    private boolean _profilingResetRequested;

    /**
     * Formats timestamps in debug output.
     */
    private DateFormat _canonicalDateFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );

    /**
     * The last ETD file number processed.
     */
    private int _lastETDFileNumber = -1;

    /**
     * The last ETD file timestamp detected.
     */
    private Date _lastETDFileModifiedTime = null;

    /**
     * The last record number processed in this file.
     */
    private int _lastETDRecordNumber = -1;
    
    /**
     * Prepared by processOneFile on the first file and reused for every later file. It reads a
     * whole file with the server compressing it as gzip, and processOneFile unpacks the result
     * locally.
     */
    private PreparedStatement _getETDRecordsStatement;

    /**
     * Creates a new ETDProcessor to read log data.
     */
    ETDProcessor( Connection connection, Operations operations ) throws SQLException {
        // The constructor already issues SQL, so it fails with SQLException when the connection
        // cannot run the format option or the queries in getDatabaseInfo.
        _connection = connection;
        _getETDRecordsStatement = null;
        _operations = operations;
        _options = new ETDProcessorOptions();
        
        Statement statement = connection.createStatement();
        try {
            // A temporary option applies to this connection only. It fixes the layout of
            // timestamps with time zone returned on it to include milliseconds and the zone
            // offset.
            statement.execute( "set temporary option timestamp_with_time_zone_format='YYYY-MM-DD HH:NN:SS.SSS +HHNN'" );
        } finally {
            if( statement != null ) {
                statement.close();
            }
        }
        
        // Runs here so that hasExistingSession and the options reflect the server state before
        // start() is called.
        getDatabaseInfo();
    }
    
    /**
     * If this ETD processor already has an existing server-side profiling session installed.
     */
    boolean hasExistingSession() {
        return _loggingSessionExists;
    }
    
    /**
     * Returns true if the given operation is one that the profiler itself generates and is not
     * a real operation.
     * 
     * @param operation the operation to consider
     * @return true if the operation is a profiler generated operation
     */
    static boolean isInternalOperation( Operation operation ) {
        // Only user trace operations are checked. Console, system and other operations never count
        // as internal, whatever their text.
        if ( operation instanceof UserTraceOperation)
        {
            if( ((UserTraceOperation)operation).getName().startsWith( TRACE_EVENT_NAME_PREFIX ) ) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns true if the name is for a profiler-related database event.
     * 
     * @param eventName the event name
     * @return true if the name represents a profiler internal event
     */
    private boolean isInternalDatabaseEvent( String eventName ) {
        // Compares against the three database events that install creates. A name matches when one
        // of those full names ends with it.
        if( CONNECTION_OPTIONS_EVENT_NAME.endsWith( eventName ) || BASIC_STATS_EVENT_NAME.endsWith( eventName ) || DEADLOCK_INFO_EVENT_NAME.endsWith( eventName ) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set the options for the processor.  They become effective next time the logging is installed.
     * 
     * @param options the ETDProcessor's options
     */
    void setOptions( ETDProcessorOptions options ) {
        // Only stores the reference, so no copy is made and later changes to the passed object
        // show through. install reads it when it runs.
        _options = options;
    }

    /**
     * Returns the options set for this ETDProcessor.
     * 
     * @return the options
     */
    ETDProcessorOptions getOptions() {
        return _options;
    }

    /**
     * Refreshes the local cache of profiler connection IDs from the server table.
     * 
     * @param statement the statement, or null to create a temporary one
     * @throws SQLException if something goes wrong
     */
    private void refreshProfilerConnectionIDs( Statement statement ) throws SQLException {
        boolean createdStatement = false;
        
        // Worker code passes its own statement. processData passes null on each connect response,
        // so a temporary statement is created here and closed in the finally block.
        if( statement == null ) {
            createdStatement = true;
            statement = _connection.createStatement();
        }
        
        try {
            ResultSet rs = statement.executeQuery( "select * from [" + DATABASE_OBJECT_OWNER + "].[" + CONNECTION_ID_TABLE_NAME + "]" );
            try {
                // This method only adds numbers to the set. Event handler connections are added
                // and removed separately in processData.
                while( rs.next() ) {
                    int connectionID = rs.getInt( 1 );
                    _profilerConnectionIDs.add( connectionID );
                }
            } finally {
                rs.close();
            }
        } finally {
            if( createdStatement ) {
                try {
                    statement.close();
                } catch( SQLException ex ) {
                    // Ignore
                }
                
                statement = null;
            }
        }
    }
    
    /**
     * Starts capturing profiling data for this {@link ETDProcessor} instance.
     */
    void start() throws ETDProcessorException {
        String sql = "(UNKNOWN)";

        // _workerThread doubles as the started flag, so a second start() on a running processor is
        // rejected.
        if( _workerThread != null ) {
            throw new IllegalStateException( "You can't start a processor that is already started" );
        }
        
        try {
            Statement statement = _connection.createStatement();
            try {
                // With no started session, this instance builds everything: profiling setup first,
                // then install(), which recreates the connection ID table holding just this
                // connection.
                if( !_loggingSessionExists ) {
                    setupStoredProcedureProfiling( statement );
    
                    // Create the base ETD datastructures
                    install();
                } else {
                    // Joining another profiler's session: this connection's number goes into the
                    // shared ID table, and the commit makes it visible to the other profilers'
                    // connections when they reread the table after a connect response.
                    sql = "insert into [" + DATABASE_OBJECT_OWNER + "].[" + CONNECTION_ID_TABLE_NAME + "] values(" + _myConnectionID + ")";
                    statement.execute( sql );
                    _connection.commit();
                    
                    // Profiling setup is repeated only when getDatabaseInfo found procedure
                    // profiling on. It creates the # tables and the temporary procedure that
                    // fetchProfilingData needs on this connection.
                    if( _options.logProfilingData ) {
                        setupStoredProcedureProfiling( statement );
                    }
                }
                
                // Loaded before the worker starts, so that events from this connection and from
                // other profiler connections are skipped from the first file on.
                refreshProfilerConnectionIDs( statement );
                
                // The worker runs run() on this same instance. It is started only after setup,
                // install or joining has succeeded.
                _workerThread = new Thread( this, "ETDProcessor" );
                _workerThread.setPriority( Thread.NORM_PRIORITY - 1 );   // Use low priority to avoid interfering with the UI
                _workerThread.start();
            } finally {
                if( statement != null ) {
                    statement.close();
                }
            }
        } catch( SQLException ex ) {
            // Any SQL failure during setup becomes an ETDProcessorException with the general start
            // message. install throws its own ETDProcessorException directly.
            throw new ETDProcessorException( _bundle.get( "ETD_PROCESSOR_COULD_NOT_START_PROFILING" ), ex );
        }
    }
    
    /**
     * Temporarily pauses the ETDProcessor.
     * 
     * <b>THIS CALL MUST BE MADE ON THE EDT</b>
     */
    void pause() {
        assert SwingUtilities.isEventDispatchThread();

        // Only sets the flag. A scan already in progress finishes, and on later ticks the worker
        // skips scanning while still handling shutdown, file deletion and profiling requests.
        synchronized( this ) {
            if( !_paused ) {
                _paused = true;
            }
        }
    }
    
    /**
     * Resumes the ETDProcessor after it was paused.
     * 
     * <b>THIS CALL MUST BE MADE ON THE EDT</b> 
     */
    void resume() {
        assert SwingUtilities.isEventDispatchThread();
        
        synchronized( this ) {
            // Clearing the flag lets the worker's next tick scan again.
            if( _paused ) {
                _paused = false;
                
                synchronized( _workerThread ) {
                    _workerThread.notify();
                }
            }
        }
    }

    /**
     * Stops the ETDProcessor and optionally removes the logging.
     * 
     * <b>THIS CALL IS NOT TO BE MADE ON THE EDT AS IT WILL BLOCK</b>
     */
    void stop( boolean uninstall ) {
        assert !SwingUtilities.isEventDispatchThread();
        
        // When the thread never started or has already ended, only the connection is closed and no
        // uninstall takes place.
        if( _workerThread != null && _workerThread.isAlive() ) {
            // Tell the thread to die
            synchronized( this ) {
                // Both flags are set together under the lock, so the worker reads a consistent
                // uninstall choice once it sees the shutdown.
                _uninstallRequested = uninstall;
                _shutdownRequested = true;
            }

            // Wait for the thread to die
            while( _workerThread != null && _workerThread.isAlive() ) {

                try {
                    // Waits in 200 ms steps and ignores interrupts, so the loop ends only when the
                    // worker has finished. Uninstall runs on the worker before it exits, and the
                    // connection must stay open until then.
                    _workerThread.join( 200 );
                } catch( InterruptedException ex ) {
                    // Ignore this
                }
            }
            
            _workerThread = null;
        }
        
        // Runs after the worker has ended, since the worker's statements and its uninstall use
        // this connection.
        disconnect();
    }

    /**
     * Adds a new listener to the {@link ETDProcessor}.  It will be notified on the EDT.
     * 
     * @param listener the listener to add
     */
    void addListener( ETDProcessorListener listener ) {
        _listeners.add( listener );
    }

    /**
     * Removes a listener from the {@link ETDProcessor}.
     * 
     * @param listener the listener to remove
     */
    void removeListener( ETDProcessorListener listener ) {
        _listeners.remove( listener );
    }

    /**
     * Fetches and stores database information required by the ETD processor.
     */
    private void getDatabaseInfo() throws SQLException {
        String sql = "(UNKNOWN)";

        //
        // Regardless of whether there is a session active or not already, we need this information
        //
        Statement statement = _connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
        
        try {
            // connection_property('number') is this connection's number. It later marks its own
            // events as profiler events and is left out of the connect trigger in install.
            sql = "select connection_property('number'),current user";
            ResultSet rs = statement.executeQuery( sql );
            
            try {
                rs.next();
                _myConnectionID = rs.getInt( 1 );
                _myUserID = rs.getString( 2 );
            } finally {
                rs.close();
            }
            
            // Might exist already
            _loggingSessionExists = false;
            // A session with this name may belong to another profiler instance on the same
            // database.
            sql = "select started from sp_trace_event_sessions('" + TRACE_EVENT_SESSION_NAME + "')";
            rs = statement.executeQuery( sql );
        
            try {
                // A session that exists but is stopped is dropped so that install can recreate it;
                // only a started session is joined.
                if( rs.next() ) {
                    boolean isStarted = rs.getInt( 1 ) > 0;
                    
                    if( isStarted ) {
                        _loggingSessionExists = true;
                    } else {
                        // Drop it
                        sql = "drop trace event session if exists " + TRACE_EVENT_SESSION_NAME + " unconditionally";
                        statement.execute( sql );
                    }
                }
            } finally {
                rs.close();
            }
            
            //----------------------------------------------------
            // Characterize the existing session, if there is one
            //----------------------------------------------------
            
            if( _loggingSessionExists ) {
                    
                // Find out whether system operations are logged
                _options.logSystemOperations = false;
                // A session created with system operations contains SYS_RLL_Connect among its
                // events, so a count of 1 turns the option on.
                sql = "select count(*) from sp_trace_event_session_events('"
                    + TRACE_EVENT_SESSION_NAME + "') where event_name='" + SYS_RLL_Connect + "'";
                try {
                    rs = statement.executeQuery( sql );
                } catch( SQLException ex ) {
                    throw ex;
                }
                
                try {
                    rs.next();
                    
                    if( rs.getInt( 1 ) == 1 ) {
                        _options.logSystemOperations = true;
                    }
                } finally {
                    rs.close();
                }
                
                // Find out which events they are logging
                ArrayList<TraceEvent> loggedUserTraceEvents = new ArrayList<TraceEvent>();
                
                // Joins with sp_trace_events to recover each event's severity. System events and
                // the profiler's own events are filtered out, leaving the user trace events as
                // install would have added them.
                sql = "select SE.event_name,TE.severity from sp_trace_event_session_events('"
                    + TRACE_EVENT_SESSION_NAME + "') SE join sp_trace_events() TE "
                    + "on SE.event_name=TE.event_name where SE.event_name not like 'SYS_%' and SE.event_name not like '"
                    + TRACE_EVENT_NAME_PREFIX + "%' order by SE.event_name";
                    
                try {
                    rs = statement.executeQuery( sql );
                } catch( SQLException ex ) {
                    throw ex;
                }
                
                try {
                    while( rs.next() ) {
                        loggedUserTraceEvents.add( new TraceEvent( rs.getString( 1 ), rs.getInt( 2 ) ) );
                    }
                } finally {
                    rs.close();
                }
                
                _options.loggedUserTraceEvents = loggedUserTraceEvents;
                
                // Find out if they are logging stored procedures
                _options.logProfilingData = false;
                // Reads the database property; any value other than On, ignoring case, leaves
                // profiling data off.
                sql = "select db_property('ProcedureProfiling')";
                
                try {
                    rs = statement.executeQuery( sql );
                } catch( SQLException ex ) {
                    throw ex;
                }
                
                try {
                    if( rs.next() ) {
                        String result = rs.getString( 1 );
                        
                        if( result.equalsIgnoreCase( "On" ) ) {
                            _options.logProfilingData = true;
                        }
                    }
                } finally {
                    rs.close();
                }
                
                _options.logDeadlocks = false;
                // install sets log_deadlocks for PUBLIC, so the PUBLIC setting tells whether the
                // session's creator turned deadlock logging on.
                sql = "select setting from SYS.SYSOPTIONS where [option]='log_deadlocks' and user_name='PUBLIC'";
                
                try {
                    rs = statement.executeQuery( sql );
                } catch( SQLException ex ) {
                    throw ex;
                }
                
                try {
                    if( rs.next() ) {
                        String result = rs.getString( 1 );
                        
                        if( result.equalsIgnoreCase( "On" ) ) {
                            _options.logDeadlocks = true;
                        }
                    }
                } finally {
                    rs.close();
                }

                // Find out limits on the amount of data they store
                
                String targetOptionsSql = "select option_name,option_value from sp_trace_event_session_target_options('"
                    + TRACE_EVENT_SESSION_NAME + "')";
                // -1 stays when max_size or num_files is missing, zero or not a number. install
                // then leaves num_files out, since it needs at least 4.
                _options.maxETDDiskSpace = -1;
                
                try {
                    rs = statement.executeQuery( targetOptionsSql );
                } catch( SQLException ex ) {
                    throw ex;
                }
                
                try {
                    long fileSize = 0;
                    long numFiles = 0;
                    while( rs.next() ) {
                        String name = rs.getString( 1 );
                        String value = rs.getString( 2 );
                        
                        // Option names are matched without regard to case. Any other target option
                        // is ignored.
                        if( name.equalsIgnoreCase( "max_size" ) ) {
                            fileSize = Long.parseLong( value );
                        } else if ( name.equalsIgnoreCase( "num_files" ) ) {
                            numFiles = Long.parseLong( value );
                        } else if ( name.equalsIgnoreCase( "filename_prefix" ) ) {
                            // The stored prefix is the directory, one separator and the
                            // three-letter file prefix, so cutting four characters leaves the
                            // directory: dir/log becomes dir.
                            if( value.length() > 4 ) {
                                // Strip the separator and file prefix from the end
                                _etdDir = value.substring( 0, value.length() - 4 );
                            }
                        }
                    }

                    // Each file's size is rounded to whole megabytes before multiplying. max_size
                    // 2097152 with num_files 10 gives 2 MB times 10 = 20, which install turns back
                    // into num_files 20 / 2 = 10.
                    if( fileSize > 0 && numFiles > 0 ) {
                        // Convert from bytes to MB
                        _options.maxETDDiskSpace = (int)Math.round( fileSize / (1024. * 1024.) );
                        _options.maxETDDiskSpace = (int)( _options.maxETDDiskSpace * numFiles );
                    }
                } catch ( NumberFormatException ex ) {
                    // Ignore: the options just won't be set
                } finally {
                    // A bad number ends the loop early, so options after it, such as
                    // filename_prefix, may stay unread and _etdDir unset.
                    rs.close();
                }
            }
        } finally {
            if( statement != null ) {
                statement.close();
            }
        }
    }

    /**
     * Closes the connection.
     */
    private void disconnect() {
        if( _connection != null ) {
            try {
                // The field is set to null even when closing fails; uninstall and
                // getTotalETDFileSize then treat the processor as having no connection.
                if( !_connection.isClosed() ) {
                    _connection.close();
                }
            } catch( SQLException ex ) {
                // Ignore
            } finally {
                _connection = null;
            }
        }
    }

    /**
     * Converts all non file system characters to an underscore. Does not detect reserved file system names.
     */
    private String removeNonFileSystemCharacters( String name ) {
    
        // Example: server my server and database demo.db become my_server and demo_db.
        // Character.isLetter accepts letters of any script, so accented or non-Latin letters are
        // kept.
        StringBuilder builder = new StringBuilder();
        
        for( int i = 0; i < name.length(); ++i ) {
            char ch = name.charAt( i );
            
            if( !Character.isLetter( ch ) && !Character.isDigit( ch ) ) {
                ch = '_';
            }
            
            builder.append( ch );
        }
        
        return builder.toString();
    }
    
    /**
     * Creates the server objects in order: connection ID table, trace events, the connect,
     * statistics and deadlock events, the deadlock option, the trace directory, the session with
     * its file target, then a connect event for every other connection. SQL failures become
     * ETDProcessorException; objects created before a failure stay on the server.
     */
    private void install() throws ETDProcessorException {
        String sql = "(UNKNOWN)";

        ArrayList<String> eventList = new ArrayList<String>();
                
        // System events are included only with logSystemOperations. Without it the session carries
        // just the user events and the profiler's own four, so processData receives no system
        // records to pair.
        if( _options.logSystemOperations ) {
            for( TraceEvent traceEvent : AllSystemTraceEvents ) {
                eventList.add( traceEvent.eventName );
            }
        }
        
        for( TraceEvent traceEvent : _options.loggedUserTraceEvents ) {
            eventList.add( traceEvent.eventName );
        }

        //------------------------------------------------
        // Create the logging session
        //------------------------------------------------
        
        try {
            Statement statement = _connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
            try {
                // Get some useful information to build up the ETD dir
                sql = "select connection_property('number'),current user,property('TempDir'),property('Platform'),property('ServerName'),current database";
                ResultSet rs = statement.executeQuery( sql );
                
                String platform;
                String tempDir;
                String serverName;
                String databaseName;
                
                try {
                    rs.next();
                    _myConnectionID = rs.getInt( 1 );
                    _myUserID = rs.getString( 2 );
                    tempDir = rs.getString( 3 );
                    platform = rs.getString( 4 );
                    serverName = rs.getString( 5 );
                    databaseName = rs.getString( 6 );
                } finally {
                    rs.close();
                }
                
                StringBuilder sqlBuilder = new StringBuilder();
                
                // The table is recreated so that numbers left from earlier sessions do not hide
                // live connections; it starts with only this connection.
                sqlBuilder.append( "drop table if exists [" + DATABASE_OBJECT_OWNER + "].[" + CONNECTION_ID_TABLE_NAME + "]" );
                sqlBuilder.append( ";\n" );
                sqlBuilder.append( "create table [" + DATABASE_OBJECT_OWNER + "].[" + CONNECTION_ID_TABLE_NAME + "] ( conn_id int )" );
                sqlBuilder.append( ";\n" );
                sqlBuilder.append( "insert into [" + DATABASE_OBJECT_OWNER + "].[" + CONNECTION_ID_TABLE_NAME + "] values(" + _myConnectionID + ")" );
                sqlBuilder.append( ";\n" );

                // Trace event that records the logging options
                sqlBuilder.append( "create or replace temporary trace event " );
                sqlBuilder.append( LOGGING_OPTIONS_TRACE_EVENT_NAME );
                sqlBuilder.append( "(loggingOptions long varchar)" );
                sqlBuilder.append( ";\n" );
                
                // The control property names are quoted into the handler's IN list below, followed
                // by AppInfo, Name and UserID.
                ArrayList<SAConnectionProperties.SAConnectionProperty> props = SAConnectionProperties.getControlProperties();
                
                // Connection trace event
                
                sqlBuilder.append( "drop event if exists " + CONNECTION_OPTIONS_EVENT_NAME + ";" );
                sqlBuilder.append( "\n" );
                sqlBuilder.append( "create or replace temporary trace event " + CONNECTION_OPTIONS_TRACE_EVENT_NAME + "(connectionID int, parms long varchar,statementInfo long varchar)" );
                sqlBuilder.append( ";\n" );
                
                // This connect event runs a handler that sends the connection's properties as one
                // escaped comma list in parms, and its current statement and lock in
                // statementInfo.
                sqlBuilder.append( "create event " + DATABASE_OBJECT_OWNER + "." + CONNECTION_OPTIONS_EVENT_NAME + " type connect\n" );
                sqlBuilder.append( "handler begin\n" );
                sqlBuilder.append( "begin try\n" );
                sqlBuilder.append( "declare PropertyCursor cursor for select PropName,Value from sa_conn_properties(connectionID) where PropName in (" );

                // Add the quoted control properties
                {
                    // Adds a comma before every name except the first, giving 'A','B','C' with the
                    // trailing names appended after.
                    boolean addComma = false;
                    
                    for( SAConnectionProperties.SAConnectionProperty prop : props ) {
                        if( !addComma ) {
                            addComma = true;
                        } else {
                            sqlBuilder.append( ',' );
                        }

                        sqlBuilder.append( '\'' );
                        sqlBuilder.append( prop.name );
                        sqlBuilder.append( '\'' );
                    }
                }
                
                // Add the ETD-only properties
                sqlBuilder.append( ",'AppInfo','Name','UserID') order by PropName;" );
                sqlBuilder.append( "\n" );
                sqlBuilder.append( "declare StatementCursor cursor for\n" );
                sqlBuilder.append( "select PropName,Value from sa_conn_properties(connectionID) where PropName in ('BlockedOn','LockRowID');\n" );
                sqlBuilder.append( "declare connectionID int;\n" );
                sqlBuilder.append( "declare propName long varchar;\n" );
                sqlBuilder.append( "declare propValue long varchar;\n" );
                sqlBuilder.append( "declare parms long varchar = '';\n" );
                sqlBuilder.append( "declare addSeparator bit=0;\n" );
                sqlBuilder.append( "declare separator char=',';\n" );
                sqlBuilder.append( "declare escapeChar char='\\';\n" );
                sqlBuilder.append( "declare statementInfo long varchar='';\n" );
                sqlBuilder.append( "declare objectType varchar(20);\n" );
                sqlBuilder.append( "declare objectID unsigned bigint;\n" );
                sqlBuilder.append( "declare mutexSemID unsigned int;\n" );
                sqlBuilder.append( "declare tableID int;\n" );
                // The handler reads the connection number from the event parameter, so it works
                // both for real connects and for the manual triggers at the end of install.
                sqlBuilder.append( "select event_parameter('ConnectionID') into connectionID;\n" );
                sqlBuilder.append( "open PropertyCursor;\n" );
                sqlBuilder.append( "lp: LOOP\n" );
                sqlBuilder.append( "fetch next PropertyCursor into propName,propValue;\n" );
                sqlBuilder.append( "if sqlcode<>0 then leave lp end if;\n" );
                // Pairs are written as name,value,name,value so that createTokensFromCommaList can
                // split them back into alternating names and values.
                sqlBuilder.append( "if addSeparator=1 then set parms=string(parms,separator) else set addSeparator=1 end if;\n" );
                // Backslashes are doubled before commas are escaped; the other order would double
                // the backslash just added for a comma. The value a,b\c becomes a\,b\\c.
                sqlBuilder.append( "set propValue=replace(propValue,escapeChar,escapeChar||escapeChar);\n" );
                sqlBuilder.append( "set propValue=replace(propValue,separator,escapeChar||separator);\n" );
                sqlBuilder.append( "set parms=string(parms,propName,separator,propValue);\n" );
                sqlBuilder.append( "end loop;\n" );
                sqlBuilder.append( "close PropertyCursor;\n" );
                
                // Database name
                sqlBuilder.append( "select current database into propValue;\n" );
                sqlBuilder.append( "set propValue=replace(propValue,escapeChar,escapeChar||escapeChar);\n" );
                sqlBuilder.append( "set propValue=replace(propValue,separator,escapeChar||separator);\n" );
                sqlBuilder.append( "set parms=string(parms,separator,'Database',separator,propValue);\n" );

                // Statement information
                sqlBuilder.append( "set addSeparator=0;\n" );
                sqlBuilder.append( "open StatementCursor;\n" );
                sqlBuilder.append( "StatementLP: LOOP\n" );
                sqlBuilder.append( "fetch next StatementCursor into propName,propValue;\n" );
                sqlBuilder.append( "if sqlcode<>0 then leave StatementLP end if;\n" );
                sqlBuilder.append( "if addSeparator=1 then set statementInfo=string(statementInfo,separator) else set addSeparator=1 end if;\n" );
                sqlBuilder.append( "set propValue=replace(propValue,escapeChar,escapeChar||escapeChar);\n" );
                sqlBuilder.append( "set propValue=replace(propValue,separator,escapeChar||separator);\n" );
                sqlBuilder.append( "set statementInfo=string(statementInfo,propName,separator,propValue);\n" );
                sqlBuilder.append( "end loop;\n" );
                sqlBuilder.append( "close StatementCursor;\n" );
                sqlBuilder.append( "select Value into objectType from sa_conn_properties(connectionID) where propName='LockObjectType';\n" );
                
                // Convert the lock object type to its name
                sqlBuilder.append( "select property('ObjectType',objectType) into propValue;\n" );
                sqlBuilder.append( "set propValue=replace(propValue,escapeChar,escapeChar||escapeChar);\n" );
                sqlBuilder.append( "set propValue=replace(propValue,separator,escapeChar||separator);\n" );
                sqlBuilder.append( "set statementInfo=string(statementInfo,separator,'LockObjectType',separator,propValue);\n" );
                sqlBuilder.append( "select Value into objectID from sa_conn_properties(connectionID) where propName='LockObjectOID';\n" );
                
                // Resolve the locked object to a table ID or mutex semaphore ID
                sqlBuilder.append( "if( objectID <> 0 ) then\n" );
                // propValue still holds the lock object type name here. A nonzero object id is
                // resolved to a table id for TABLE or a mutex semaphore id for MUTEX SEMAPHORE,
                // the same names createInitialOperation maps to T and M.
                sqlBuilder.append( "if( propValue = 'TABLE' ) then\n" );
                sqlBuilder.append( "select table_id into tableID from SYS.SYSTABLE where object_id=objectID;\n" );
                sqlBuilder.append( "set statementInfo=string(statementInfo,separator,'TableID',separator,tableID);\n" );
                sqlBuilder.append( "elseif( propValue = 'MUTEX SEMAPHORE' ) then\n" );
                sqlBuilder.append( "select mutex_semaphore_id into mutexSemID from SYS.SYSMUTEXSEMAPHORE where object_id=objectID;\n" );
                sqlBuilder.append( "set statementInfo=string(statementInfo,separator,'MutexSemaphoreID',separator,mutexSemID);\n" );
                sqlBuilder.append( "end if;\n" );
                sqlBuilder.append( "end if;\n" );
                
                // Reads the statement the target connection is running. createInitialOperation
                // builds an operation only when this SQL field is not empty, and a later
                // ResStatementExecute ends it.
                sqlBuilder.append( "select SQLStatement into propValue from sa_stack_trace('caller+procedure','sql+stack',connectionID) where StackLevel is null;\n" );
                sqlBuilder.append( "set propValue=replace(propValue,escapeChar,escapeChar||escapeChar);\n" );
                sqlBuilder.append( "set propValue=replace(propValue,separator,escapeChar||separator);\n" );
                sqlBuilder.append( "set statementInfo=string(statementInfo,separator,'SQL',separator,propValue);\n" );
                
                sqlBuilder.append( "notify trace event " + CONNECTION_OPTIONS_TRACE_EVENT_NAME + "(connectionID,parms,statementInfo);\n" );
                // Errors other than an invalid trace event are written as a warning message with
                // the procedure, line, code and text, instead of failing the connect.
                sqlBuilder.append( "end try begin catch\n" +
                        "    if( error_sqlcode() = -1633 ) then -- Trace event is not valid\n" +
                        "        alter event " + DATABASE_OBJECT_OWNER + "." + CONNECTION_OPTIONS_EVENT_NAME + " DISABLE;\n" +
                        "    else \n" +
                        "        message 'SQLA Profiler Internal Error! ' || error_procedure() || ', line' || error_line() || ': (' || error_sqlcode() || ')' || error_message() TYPE WARNING;\n" +
                        "    end if; \n" +
                        "end catch\n" );
                
                sqlBuilder.append( "end;\n" );
                
                sql = sqlBuilder.toString();

                // The whole connect event, with its handler, is sent as one statement.
                statement.execute( sql );

                //-----------------------------------------------------------------------
                // Create the basic statistics event.  Fires every 5 seconds
                //-----------------------------------------------------------------------
                
                sql =
                        "drop event if exists " + BASIC_STATS_EVENT_NAME + ";" + 
                        "create or replace global temporary table " + BASIC_STATS_TABLE_NAME + "( " +
                        "lastSampleTimestamp Timestamp, " +
                        "lastCPUValue int, " +
                        "lastDiskIOValue bigint, " +
                        "lastNetworkIOValue bigint ) on commit preserve rows share by all;" +
                        "create or replace temporary trace event " + BASIC_STATS_TRACE_EVENT_NAME +
                        "( cpu int, diskIO bigint, networkIO bigint, activeReq int );" +
                        "create event " + DATABASE_OBJECT_OWNER + "." + BASIC_STATS_EVENT_NAME +
                        " schedule between '00:00:00' and '23:59:59' every 5 seconds handler begin begin try\n" +
                        "    declare timeInterval bigint; " +
                        "    declare cpuUsage float; " + 
                        " " +
                        "    declare lastCPUValue float; " +
                        "    declare currentCPUValue float; " +
                        " " +
                        "    declare lastDiskIOValue bigint; " +
                        "    declare currentDiskIOValue bigint; " +
                        " " +
                        "    declare lastNetworkIOValue bigint; " +
                        "    declare currentNetworkIOValue bigint; " +
                        " " +
                        "    declare lastSampleTimestamp timestamp; " +
                        "    declare currentSampleTimestamp timestamp; " +
                        " " +
                        "    declare activeReq int; " + 
                        " " +
                        "    declare numCores int; " +
                        "    select property('NumLogicalProcessors') into numCores; " + 
                        "    select lastSampleTimestamp, lastCPUValue, lastDiskIOValue, lastNetworkIOValue " +
                        "         into lastSampleTimestamp, lastCPUValue, lastDiskIOValue, lastNetworkIOValue " + 
                        "        from " + BASIC_STATS_TABLE_NAME + "; " +
                        " " +
                        "    select current timestamp, " +
                        "         cast( property( 'ProcessCPU') as float ), " +
                        "        ( cast( db_property( 'diskRead' ) as bigint ) + cast( db_property( 'diskWrite' ) as bigint ) ) * cast( db_property( 'PageSize') as bigint ), " +
                        "        cast( property( 'BytesSent' ) as bigint ) + cast( property( 'BytesReceived') as bigint ), " +
                        "        cast( property('ActiveReq') as int )" +
                        "        into currentSampleTimestamp, currentCPUValue, currentDiskIOValue, currentNetworkIOValue, activeReq; " +
                        " " +
                        "    if lastSampleTimestamp is not null then " +
                        "        set timeInterval = datediff( millisecond, lastSampleTimestamp, currentSampleTimestamp ); " +
                        "        set cpuUsage = ( ( currentCPUValue - lastCPUValue ) * 1000 / timeInterval / numCores ); " +
                        " " +
                        "        notify trace event " + BASIC_STATS_TRACE_EVENT_NAME + "( " + 
                        "             cast( cpuUsage * 100 as int ), " +
                        "            ( currentDiskIOValue - lastDiskIOValue ) * 1000 / ( timeInterval * 1048576 ), " + 
                        "            ( currentNetworkIOValue - lastNetworkIOValue ) * 1000 / ( timeInterval * 1048576 ), " +
                        "           activeReq ); " +
                        "    end if; " +
                        " " +
                        "    delete from " + BASIC_STATS_TABLE_NAME + "; " +
                        "    insert into " + BASIC_STATS_TABLE_NAME + "( lastSampleTimestamp, lastCPUValue, lastDiskIOValue, lastNetworkIOValue  ) " +
                        "         values( currentSampleTimestamp, currentCPUValue, currentDiskIOValue, currentNetworkIOValue ); " +
                        "\nend try begin catch\n" +
                        "    if( error_sqlcode() = -1633 ) then -- Trace event is not valid\n" +
                        "        alter event " + DATABASE_OBJECT_OWNER + "." + BASIC_STATS_EVENT_NAME + " DISABLE;\n" +
                        "    else \n" +
                        "        message 'SQLA Profiler Internal Error! ' || error_procedure() || ', line' || error_line() || ': (' || error_sqlcode() || ')' || error_message() TYPE WARNING;\n" +
                        "    end if; \n" +
                        "end catch\n" +
                        "end;";
                
                // The table is shared by all connections and keeps rows across commits, so every
                // firing sees the row left by the previous one.
                statement.execute( sql );

                //-----------------------------------------------------------------------------------------
                // Create a deadlock recording system even if deadlock logging is currently disabled
                //-----------------------------------------------------------------------------------------
                
                sql = 
                        "create or replace global temporary table " + DATABASE_OBJECT_OWNER + "." + DEADLOCK_INFO_EVENT_NAME + "( last_snapshot_id bigint ) not transactional share by all ;\n" +
                        "insert into " + DATABASE_OBJECT_OWNER + "." + DEADLOCK_INFO_EVENT_NAME + "(last_snapshot_id) values( 0 );\n" +
                        "create or replace temporary trace event " + DEADLOCK_INFO_EVENT_NAME + "("
                            + "snapshotId BIGINT,"
                            + "snapshotAt VARCHAR(30),"
                            + "waiter INTEGER,"
                            + "who VARCHAR(128),"
                            + "what LONG VARCHAR,"
                            + "object_id UNSIGNED BIGINT,"
                            + "record_id BIGINT,"
                            + "\"owner\" INTEGER,"
                            + "is_victim BIT,"
                            + "table_id UNSIGNED BIGINT"
                            + ");\n" +
                        "drop event if exists " + DEADLOCK_INFO_EVENT_NAME + ";\n" +
                        "create event " + DATABASE_OBJECT_OWNER + "." + DEADLOCK_INFO_EVENT_NAME + " type deadlock\n" +
                        "handler begin\n" +
                        "begin try\n" +
                        "declare snapshotId BIGINT = 0;\n" +
                        "declare snapshotAt VARCHAR(30);\n" +
                        "declare waiter INTEGER;\n" +
                        "declare who VARCHAR(128);\n" +
                        "declare what LONG VARCHAR;\n" +
                        "declare object_id  UNSIGNED BIGINT;\n" +
                        "declare record_id BIGINT;\n" +
                        "declare \"owner\" INTEGER;\n" +
                        "declare is_victim BIT;\n" +
                        "declare table_id  UNSIGNED BIGINT;\n" +
                        "declare DeadlockInfo cursor for\n" +
                        "select snapshotId,cast(snapshotAt as VARCHAR(30)),waiter,who,what,object_id,record_id,\"owner\",is_victim,table_id\n" +
                        "from sa_report_deadlocks()\n" +
                        "where snapshotId > ( select last_snapshot_id from " + DATABASE_OBJECT_OWNER + "." + DEADLOCK_INFO_EVENT_NAME + ");\n" +
                        "open DeadlockInfo;\n" +
                        "lp: loop\n" +
                        "fetch next DeadlockInfo into snapshotId,snapshotAt,waiter,who,what,object_id,record_id,\"owner\",is_victim,table_id;\n" +
                        "if sqlcode<>0 then leave lp end if;\n" +
                        "notify trace event " + DEADLOCK_INFO_EVENT_NAME + "(snapshotId,snapshotAt,waiter,who,what,object_id,record_id,\"owner\",is_victim,table_id);\n" +
                        "end loop;\n" +
                        "if( snapshotId <> 0 ) then\n" + 
                        "truncate table " + DATABASE_OBJECT_OWNER + "." + DEADLOCK_INFO_EVENT_NAME + ";\n" +
                        "insert into " + DATABASE_OBJECT_OWNER + "." + DEADLOCK_INFO_EVENT_NAME + "(last_snapshot_id) values( snapshotId );\n" +
                        "end if;\n" +
                        "end try begin catch\n" +
                        "    if( error_sqlcode() = -1633 ) then -- Trace event is not valid\n" +
                        "        alter event " + DATABASE_OBJECT_OWNER + "." + DEADLOCK_INFO_EVENT_NAME + " DISABLE;\n" +
                        "    else \n" +
                        "        message 'SQLA Profiler Internal Error! ' || error_procedure() || ', line' || error_line() || ': (' || error_sqlcode() || ')' || error_message() TYPE WARNING;\n" +
                        "    end if; \n" +
                        "end catch\n" +
                        "end;\n";
                try {
                    statement.execute( sql );
                } catch( SQLException ex ) {
                    // Failures here get a deadlock-specific message instead of the general start
                    // message.
                    throw new ETDProcessorException( _bundle.get( "ETD_PROCESSOR_COULD_NOT_INSTALL_DEADLOCK_OBJECTS" ), ex );
                }
                
                String logDeadlocks;
                
                // log_deadlocks is set for PUBLIC and the RememberLastStatement server option is
                // switched to match, in both directions, so a session without deadlock logging
                // turns both off.
                if( _options.logDeadlocks ) {
                    logDeadlocks = "set option PUBLIC.log_deadlocks='On';\n" +
                            "call sa_server_option('RememberLastStatement','On')";
                } else {
                    logDeadlocks = "set option PUBLIC.log_deadlocks='Off';\n" +
                            "call sa_server_option('RememberLastStatement','Off')";
                }
                
                statement.execute( logDeadlocks );

                // Create the ETD directory
                String dirSeparator;
                
                // The separator follows the server's platform, not the client's, because the path
                // is used on the server.
                if( platform.startsWith( "Windows" ) ) {
                    dirSeparator = "\\";
                } else {
                    dirSeparator = "/";
                }
                
                // Build a safe ETD directory name from the server and database names
                _etdDir = tempDir + dirSeparator + ETD_DIRECTORY_NAME + "-" + removeNonFileSystemCharacters( serverName ) + "-" + removeNonFileSystemCharacters( databaseName );

                // Cut to 250 characters; the cut may fall inside the server or database part of
                // the name.
                if( _etdDir.length() > 250 ) {
                    _etdDir = _etdDir.substring( 0, 250 );
                }
                
                // Remove any old directory first; error -1659 is ignored
                try {
                    statement.execute( "call sp_delete_directory(" + SQLUtils.toSQLString( _etdDir ) + ")" );
                } catch( SQLException ex ) {
                    if( ex.getErrorCode() != -1659 ) {
                        throw new ETDProcessorException( _bundle.get( "ETD_PROCESSOR_COULD_NOT_DELETE_TEMP_DIR_ON_SERVER" ), ex );
                    }
                }
                
                // Starting from an empty directory means trace files from an earlier session are
                // not read back as backlog.
                try {
                    statement.execute( "call sp_create_directory(" + SQLUtils.toSQLString( _etdDir ) + ")" );
                } catch( SQLException ex ) {
                    throw new ETDProcessorException( _bundle.get( "ETD_PROCESSOR_COULD_NOT_CREATE_TEMP_DIR_ON_SERVER" ), ex );
                }
                
                sqlBuilder = new StringBuilder();
                sqlBuilder.append( "drop trace event session if exists " + TRACE_EVENT_SESSION_NAME + " unconditionally;\n" );
                sqlBuilder.append( "create or replace temporary trace event session " + TRACE_EVENT_SESSION_NAME );
                sqlBuilder.append( '\n' );
    
                // Each user or system event is followed by a comma, and the profiler's four events
                // end the list before the file target.
                for( String eventName : eventList ) {
                    sqlBuilder.append( " add trace event " + eventName );
                    sqlBuilder.append( ",\n" );
                }
                
                sqlBuilder.append( "add trace event " + BASIC_STATS_TRACE_EVENT_NAME );
                sqlBuilder.append( ",\n" );
                sqlBuilder.append( "add trace event " + CONNECTION_OPTIONS_TRACE_EVENT_NAME );
                sqlBuilder.append( ",\n" );
                sqlBuilder.append( "add trace event " + LOGGING_OPTIONS_TRACE_EVENT_NAME );
                sqlBuilder.append( ",\n" );
                sqlBuilder.append( "add trace event " + DEADLOCK_INFO_TRACE_EVENT_NAME );

                // Files go into the trace directory with the log prefix, each at most 2097152
                // bytes (2 MB). num_files is half the megabyte limit, so 20 MB gives 10 files;
                // below 4 MB the option is left out.
                sqlBuilder.append( " add target file( set filename_prefix=" + SQLUtils.toSQLString( _etdDir + dirSeparator + ETD_FILE_PREFIX ) );
                sqlBuilder.append( '\n' );
                sqlBuilder.append( ",max_size=2097152" );
                if( _options.maxETDDiskSpace >= 4 ) {
                    sqlBuilder.append( ",num_files=" + ( _options.maxETDDiskSpace / 2) );
                }
                sqlBuilder.append( ",flush_on_write='yes'" );
                sqlBuilder.append( ");\n" );
                
                // The session is started before the options event is notified, so that record is
                // captured in the trace files.
                sqlBuilder.append( "alter trace event session " + TRACE_EVENT_SESSION_NAME + " state=start;\n" );
                
                // Single quotes in the serialized options are doubled so the text stays one SQL
                // string literal.
                sqlBuilder.append( "notify trace event " + LOGGING_OPTIONS_TRACE_EVENT_NAME + "('" + _options.serialize().replace( "'", "''" ) + "');\n" );
                
                sql = sqlBuilder.toString();

                statement.execute( sql );

                // Trigger the connection options event for all other current connections
                sqlBuilder = new StringBuilder();
                // Connections already open never fire the connect event, so it is triggered for
                // each of them by number, skipping this connection. Their handlers report running
                // statements, which become initial operations in processData.
                sqlBuilder.append(
                        "begin\n" +
                        "    declare @id int;\n" +
                        "    declare allConnectIDs cursor for select Number from " + DATABASE_OBJECT_OWNER + ".sa_conn_list(null,-1);\n" +
                        "    open allConnectIDs;\n" +
                        "    allConnectIDs: loop\n" +
                        "        fetch allConnectIDs into @id;\n" +
                        "        if SQLCODE <> 0 then leave allConnectIDs end if;\n" +
                        "        if( @id <> " + _myConnectionID + " ) then\n" +
                        "            trigger event "
                                + CONNECTION_OPTIONS_EVENT_NAME + "(\"ConnectionID\"=@id);\n" +
                        "        end if;\n" + 
                        "    end loop;\n" +
                        "end" );
                
                sql = sqlBuilder.toString();
                
                statement.execute( sql );
            } finally {
                if( statement != null ) {
                    statement.close();
                }
            }
        } catch( SQLException ex ) {
            throw new ETDProcessorException( _bundle.get( "ETD_PROCESSOR_COULD_NOT_START_PROFILING" ), ex );
        }
    }
    
    /**
     * Must run on the connection the worker uses: the # tables are local temporary tables of that
     * connection, and fetchProfilingData calls the temporary procedure and reads those tables
     * through the worker's statement.
     */
    void setupStoredProcedureProfiling( Statement statement ) throws SQLException {
        String sql = "(UNKNOWN)";
        
        //--------------------------------
        // Stored procedure profiling use
        //--------------------------------

        if( _options.logProfilingData ) {
            // Profiling is switched on here; the else branch switches it off, so a start without
            // profiling data also stops profiling already running on the server.
            statement.execute( "call sa_server_option('ProcedureProfiling','On')" );
            
            // Create scratch tables that hold the profiling data
            statement.execute( "drop table if exists #" + LOGGING_NAME_PREFIX + "_profiling" );
            statement.execute( "drop table if exists #" + LOGGING_NAME_PREFIX + "_profiling_summary" );
            statement.execute( "create table #" + LOGGING_NAME_PREFIX + "_profiling_summary("
                + "     object_type char(1), object_name char(128), owner_name char(128), table_name char(128), "
                + "    executions unsigned integer, millisecs unsigned integer,"
                + "    foreign_owner char(128), foreign_table char(128),"
                + "    source_hash varchar(40), src long varchar )" );
            statement.execute( "create table #" + LOGGING_NAME_PREFIX + "_profiling("
                + "     object_type char(1), object_name char(128), owner_name char(128), table_name char(128), "
                + "    line_num unsigned integer, executions unsigned integer, millisecs unsigned integer,"
                + "    percentage double,"
                + "    foreign_owner char(128), foreign_table char(128) )" );
           
            String dropProc = "drop procedure " + LOGGING_NAME_PREFIX + "_update_profiling_tables";
            try {
                statement.execute( dropProc );
            } catch( SQLException ex ) {
                // Ignore error -265 (procedure not found)
                if( ex.getErrorCode() != -265 ) {
                    throw ex;
                }
            }
            
            // Procedure that copies the current profiling data, with object source when it changed, into the scratch tables
            sql = "create temporary procedure " + LOGGING_NAME_PREFIX + "_update_profiling_tables()\n" +
                    "begin\n" +
                    "    declare @object_type char(1);\n" +
                    "    declare @object_name char(128);\n" +
                    " \n" +
                    "    declare @owner_name char(128);\n" +
                    "    declare @trigger_table_name char(128);\n" +
                    "    declare @source_hash varchar( 40 );\n" +
                    "    declare @old_source_hash varchar( 40 );\n" +
                    "    declare @src long varchar;\n" +
                    "    declare @foreign_owner char(128);\n" +
                    "    declare @foreign_table char(128);\n" +
                    "\n" +
                    "    declare local temporary table newSummary(\n" +
                    "        object_type char(1), object_name char(128), owner_name char(128), table_name char(128), \n" +
                    "        executions unsigned integer, millisecs unsigned integer,\n" +
                    "        foreign_owner char(128), foreign_table char(128),\n" +
                    "        source_hash varchar( 40 ), src long varchar \n" +
                    "        ) not transactional;\n" +
                    "\n" +
                    "    declare nsc cursor for select object_type, object_name, owner_name, table_name, source_hash,\n" +
                    "        foreign_owner, foreign_table from newSummary;\n" +
                    "\n" +
                    "    insert into newSummary with auto name \n" +
                    "        select * from sa_procedure_profile_summary() where owner_name <> 'dbo';\n" +
                    "\n" +
                    "    --  Copy the source hashes over from the existing table\n" +
                    "    update newSummary NS \n" +
                    "        set NS.source_hash = OS.source_hash\n" +
                    "        from #" + LOGGING_NAME_PREFIX + "_profiling_summary OS\n" +
                    "        where OS.object_type = NS.object_type and\n" +
                    "              OS.object_name = NS.object_name and\n" +
                    "              OS.owner_name = NS.owner_name and \n" +
                    "              OS.table_name = NS.table_name;\n" +
                    "\n" +
                    "    --  For all of the procedures, compute a hash of their source\n" +
                    "    \n" +
                    "    open nsc;\n" +
                    "    AllProcedures: loop\n" +
                    "        fetch nsc into @object_type, @object_name, @owner_name, @trigger_table_name, @old_source_hash,\n" +
                    "            @foreign_owner, @foreign_table;\n" +
                    "        if SQLCODE <> 0 then leave AllProcedures end if;\n" +
                    "\n" +
                    "        --  Don't worry about the source of anything owned by dbo\n" +
                    "        if( @owner_name = 'dbo' ) then\n" +
                    "            continue AllProcedures;\n" +
                    "        end if;\n" +
                    "\n" +
                    "        --  Compute a hash of the procedure/event/trigger source\n" +
                    "        if( @object_type = 'P' or @object_type = 'F' ) then\n" +
                    "            select hash(proc_defn, 'sha1'), proc_defn into @source_hash, @src\n" +
                    "                from SYS.SYSPROCEDURE SP, SYS.SYSUSER U\n" +
                    "                where SP.proc_name = @object_name and SP.creator = U.user_id and U.user_name = @owner_name;\n" +
                    "        elseif( @object_type = 'E' ) then\n" +
                    "            select hash(source,'sha1'),source into @source_hash,@src\n" +
                    "                from SYS.SYSEVENT SE, SYS.SYSUSER U\n" +
                    "                where SE.event_name=@object_name and SE.creator=U.user_id and U.user_name=@owner_name;\n" +
                    "        elseif( @object_type = 'T' ) then\n" +
                    "            select hash(trigger_defn,'sha1'),ST.trigger_defn into @source_hash,@src\n" +
                    "                from SYS.SYSTRIGGER ST, SYS.SYSTABLE T\n" +
                    "                where ST.trigger_name=@object_name and ST.table_id=T.table_id and T.table_name=@trigger_table_name;\n" +
                    "        else\n" +
                    "            SELECT hash(G.trigger_defn,'sha1'),G.trigger_defn into @source_hash,@src\n" +
                    "                FROM SYS.SYSTRIGGER G\n" +
                    "                JOIN SYS.SYSIDX I ON I.table_id = G.foreign_table_id AND I.index_id = G.foreign_key_id\n" +
                    "                JOIN SYS.SYSCONSTRAINT C ON C.ref_object_id = I.object_id\n" +
                    "\t             JOIN SYS.SYSTAB T ON T.table_id = G.foreign_table_id\n" +
                    "                JOIN SYS.SYSUSER U ON U.user_id = T.creator\n" +
                    "\t\t     WHERE C.constraint_name = @object_name\n" +
                    "                    AND T.table_name = @foreign_table AND U.user_name = @foreign_owner\n" +
                    "                    AND G.\"event\" = @object_type;\n" +
                    "        end if;\n" +
                    "\n" +
                    "        --  If the hash doesn't match the old hash, set the source\n" +
                    "        --  column with the object's source and update the saved\n" +
                    "        --  hash code.\n" +
                    "        if( @old_source_hash is null or\n" +
                    "            @source_hash <> @old_source_hash ) then\n" +
                    "\n" +
                    "            update newSummary \n" +
                    "                set source_hash = @source_hash,\n" +
                    "                    src = @src\n" +
                    "                where current of nsc;\n" +
                    "        end if;\n" +
                    "    end loop;\n" +
                    "    close nsc;\n" +
                    "   \n" +
                    "    --  Save the local summary to the persistent summary\n" +
                    "    truncate table #" + LOGGING_NAME_PREFIX + "_profiling_summary;\n" +
                    "    insert into #" + LOGGING_NAME_PREFIX + "_profiling_summary with auto name\n" +
                    "        select * from newSummary;\n" +
                    "\n" +
                    "    truncate table #" + LOGGING_NAME_PREFIX + "_profiling;\n" + 
                    "    insert into #" + LOGGING_NAME_PREFIX + "_profiling with auto name\n" +
                    "        select * from sa_procedure_profile() where owner_name <> 'dbo';\n" +
                    "\n" +
                    "end";
                
            // Each call replaces both # tables. The summary keeps every object's source hash, so
            // src is written only for new objects or ones whose hash changed since the previous
            // call, and fetchProfilingData's src is not null query returns just those. Objects
            // owned by dbo are left out of both tables.
            statement.execute( sql );
        } else {
            // Not logging profiling data, turn it off
            statement.execute( "call sa_server_option('ProcedureProfiling','Off')" );
        }
    }
    
    /**
     * Drops the given database event if it exists.
     * 
     * @param statement used for the statement
     * @param eventName the name of the event
     * @throws SQLException if the statement fails
     */
    private void dropDatabaseEventIfExists( Statement statement, String eventName ) throws SQLException {
        // Disable the event, then retry dropping it every second while it fails with error -835
        String sql = "if( ( select count(*) from SYS.SYSEVENT E join SYS.SYSUSER U on E.creator=U.user_id\n"
                + "      where E.event_name=" + SQLUtils.toSQLString( eventName ) + " and U.user_name=" + SQLUtils.toSQLString( DATABASE_OBJECT_OWNER ) + ") = 1 ) then\n"
                + "    alter event [" + DATABASE_OBJECT_OWNER + "].[" + eventName + "] disable;\n"
                + "    loop\n"
                + "        begin try\n"
                + "            drop event [" + DATABASE_OBJECT_OWNER + "].[" + eventName + "];\n"
                + "        end try\n"
                + "        begin catch\n"
                + "            if( ERROR_SQLCODE() = -835 ) then\n"
                + "                waitfor delay '00:00:01';\n"
                + "                continue;\n"
                + "            end if;\n"
                + "        end catch;\n"
                + "        break;\n"
                + "    end loop;\n"
                + "end if";
        // Runs as one server-side block that waits until the drop succeeds, retrying every second
        // while the error is -835. Other drop errors are caught inside the block and end the loop,
        // so no exception comes back for them. An event not owned by the owner user is left alone.
        try {
            statement.execute( sql );
        } catch( SQLException ex ) {
            throw ex;
        }
    }
    
    /**
     * Uninstalls the logging session for this connection.
     * 
     * @param statement the statement to use
     * 
     * @throws SQLException if something goes wrong.
     */
    private void uninstall( Statement statement ) throws SQLException {
        String sql = "(UNKNOWN)";
        SQLException lastException = null;
        
        // Already uninstalled
        if( _connection == null ) {
            return;
        }

        // Stopping the session is the one step whose failure ends uninstall at once; the later
        // steps only record their failures and go on.
        sql = "alter trace event session " + TRACE_EVENT_SESSION_NAME + " STATE=STOP";
        try {
            statement.execute( sql );
        } catch ( SQLException ex ) {
            throw new SQLException( _bundle.get( "ERR_CANT_STOP_PROFILING_DB_ERROR" ), ex );
        }
        
        // Each interrupt check returns without throwing, so failures recorded before it are not
        // reported.
        if( Thread.currentThread().isInterrupted() ) {
            return;
        }
        
        // Keep going after a failure, but remember the exception so that it can be reported
        try {
            // The three database events are dropped first, before the trace events they notify and
            // the tables they read.
            dropDatabaseEventIfExists( statement, BASIC_STATS_EVENT_NAME );
        } catch( SQLException ex ) {
            lastException = ex;
        }

        if( Thread.currentThread().isInterrupted() ) {
            return;
        }
        
        try {
            dropDatabaseEventIfExists( statement, CONNECTION_OPTIONS_EVENT_NAME );
        } catch( SQLException ex ) {
            lastException = ex;
        }
        
        if( Thread.currentThread().isInterrupted() ) {
            return;
        }
        
        try {
            dropDatabaseEventIfExists( statement, DEADLOCK_INFO_EVENT_NAME );
        } catch( SQLException ex ) {
            lastException = ex;
        }
        
        if( Thread.currentThread().isInterrupted() ) {
            return;
        }
        
        // Now drop the actual session
        String dropSQL = "drop trace event session if exists " + TRACE_EVENT_SESSION_NAME + " unconditionally;\n"
              + "drop trace event if exists " + BASIC_STATS_TRACE_EVENT_NAME + ";\n"
              + "drop trace event if exists " + CONNECTION_OPTIONS_TRACE_EVENT_NAME + ";\n"
              + "drop trace event if exists " + LOGGING_OPTIONS_TRACE_EVENT_NAME + ";\n"
              + "drop trace event if exists " + DEADLOCK_INFO_TRACE_EVENT_NAME;

        try {
            // One batch drops the session and the profiler's four trace events; user and system
            // trace events are not dropped.
            statement.execute( dropSQL );
        } catch( SQLException ex ) {
            lastException = ex;
        }

        if( Thread.currentThread().isInterrupted() ) {
            return;
        }
        
        try {
            sql = "drop table if exists " + BASIC_STATS_TABLE_NAME;
            statement.execute( sql );
        } catch( SQLException ex ) {
            lastException = ex;
        }
        
        if( Thread.currentThread().isInterrupted() ) {
            return;
        }
        
        try {
            sql = "drop table if exists " + DEADLOCK_INFO_LAST_ID_TABLE;
            statement.execute( sql );
        } catch( SQLException ex ) {
            lastException = ex;
        }
        
        if( Thread.currentThread().isInterrupted() ) {
            return;
        }
        
        try {
            sql = "drop table if exists [" + DATABASE_OBJECT_OWNER + "].[" + CONNECTION_ID_TABLE_NAME + "]";
            statement.execute( sql );
        } catch( SQLException ex ) {
            lastException = ex;
        }
        
        if( Thread.currentThread().isInterrupted() ) {
            return;
        }
        
        // Remove the temporary directory
        try {
            // Removes the directory holding the trace files.
            statement.execute( "call sp_delete_directory(" + SQLUtils.toSQLString( _etdDir ) + ")" );
        } catch( SQLException ex ) {
            lastException = ex;
        }
        
        if( lastException != null ) {
            // Only the last failure is attached as the cause when several steps failed.
            throw new SQLException( _bundle.get( "ERR_PROFILING_OFF_CLEANUP_FAILED" ), lastException );
        }
    }

    /**
     * Returns the total size of the ETD files in the ETD directory on the server.
     * 
     * @return the total size, -1 if it can not be retrieved, or 0 if there is no connection or ETD directory
     */
    long getTotalETDFileSize() {
        String sql = "UNKNOWN";
        
        if( _connection == null || _etdDir == null ) {
            return 0;
        }
        
        try {
            // The underscore after the directory is a LIKE wildcard for one character, matching
            // the path separator on any platform. The directory part is escaped for use inside the
            // string literal.
            sql = "select sum(file_size) from sp_list_directory(" + SQLUtils.toSQLString( _etdDir ) + ",1)"
                    + " WHERE file_type='F' and file_path like '" + SQLUtils.escapeForSQLString( _etdDir ) + "_" + ETD_FILE_PREFIX + "%.etd'";
            
            Statement statement = _connection.createStatement();
            try {
                ResultSet rs = statement.executeQuery( sql );
                
                if( rs.next() ) {
                    // sum over no matching files is SQL NULL, which getLong returns as 0.
                    return rs.getLong( 1 );
                } else {
                    return -1;
                }
            } finally {
                if( statement != null ) {
                    statement.close();
                }
            }
        } catch( SQLException ex ) {
            return -1;
        }
    }
    
    /**
     * Requests the worker thread to delete all of the ETD files on the server side and waits until it is done.
     */
    void deleteETDFiles() {
        // Initiate the delete
        synchronized( this ) {
            // The worker clears the flag after deleteETDFilesNow, even while paused; nothing else
            // clears it, so this method needs a running worker and returns only once that worker
            // has reached that point in its tick.
            _deleteFilesRequested = true;
        }
        
        // Spin until it is done
        while( true ) {
            synchronized( this ) {
                if( !_deleteFilesRequested ) {
                    return;
                }
            }
            
            try {
                Thread.sleep( 200 );
            } catch( InterruptedException ex ) {
                // Ignore
            }
        }
    }

    private void fireSQLFailed( final SQLException exception ) {
        // Reposts itself to the EDT when called from the worker. The array copy lets listeners
        // remove themselves during the callback.
        if( SwingUtilities.isEventDispatchThread() ) {
            ETDProcessorListener[] listenerArray = new ETDProcessorListener[ _listeners.size() ];
            _listeners.toArray( listenerArray );
            
            for( ETDProcessorListener listener : listenerArray ) {
                listener.sqlFailed( exception );
            }
        } else {
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    fireSQLFailed( exception );
                }
            } );
        }
    }

    /**
     * currentFileNumber counts from 1 while the first backlog is read; run() sends 0 with the same
     * file count when the backlog is done or a shutdown cuts it short.
     */
    private void fireReadingETDBacklogEvent( final int currentFileNumber, final int numFiles ) {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                if( !_listeners.isEmpty() ) {
                    ETDProcessorListener[] listenerArray = new ETDProcessorListener[ _listeners.size() ];
                    _listeners.toArray( listenerArray );
            
                    for( ETDProcessorListener listener : listenerArray ) {
                        listener.readingETDBacklog( currentFileNumber, numFiles );
                    }
                }
            }
        } );
    }

    /**
     * Sent from run() when fewer than three quarters of recent unpaused ticks finished within the
     * polling interval.
     */
    private void fireETDProcessorFallingBehindEvent() {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                if( !_listeners.isEmpty() ) {
                    ETDProcessorListener[] listenerArray = new ETDProcessorListener[ _listeners.size() ];
                    _listeners.toArray( listenerArray );
            
                    for( ETDProcessorListener listener : listenerArray ) {
                        listener.etdProcessorIsFallingBehind();
                    }
                }
            }
        } );
    }

    /**
     * Contains information about a single ETD file.
     */
    private static class ETDFile {
        final String fileName;                    // Path on the server
        final Date timestamp;                     // Last modification time
        final int fileNumber;                     // Number taken from the file name

        ETDFile( String fileName, Date timestamp, int fileNumber ) {
            this.fileName = fileName;
            this.timestamp = timestamp;
            this.fileNumber = fileNumber;
        }
    }
    
    /**
     * The ETDProcessor reads in data from the server continuously until told otherwise.
     */
    public void run() {
        // Counters for the falling-behind check: unpausedTicks counts ticks while not paused,
        // onTimeTicks counts ticks that had time left to sleep.
        long unpausedTicks = 0;
        long onTimeTicks = 0;
        // True until the first scan that runs, so backlog progress is reported only for the files
        // found when the worker started.
        boolean initialScan = true;
        ArrayList<ETDFile> etdFiles = new ArrayList<ETDFile>();
        String sql = "(UNKNOWN)";


        // The batch reads the newest trace file with xp_read_file, then returns, ordered by
        // number, every .etd file whose number, the digits between the last underscore and the
        // last dot, is at least the bound parameter. A path ending in _7.etd has number 7.
        sql = "begin\n" +
                "declare currentETDFile long nvarchar;\n" +
                "SELECT TOP 1 file_path into currentETDFile\n" +
                "FROM sp_list_directory(" + SQLUtils.toSQLString( _etdDir ) + ",1)\n" +
                "WHERE file_type='F' AND RIGHT(file_path,4)='.etd'\n" +
                "ORDER BY CAST(SUBSTRING(file_path,LOCATE(file_path,'_',-1)+1,LOCATE(file_path,'.',-1)-LOCATE(file_path,'_',-1)-1) AS INT ) DESC;\n" +
                "call xp_read_file(currentETDFile,1);\n" +
                "SELECT CAST( file_path AS NVARCHAR(1024) )," +
                "CAST(modified_date_time as TIMESTAMP)," +
                "CAST(SUBSTRING(file_path,LOCATE(file_path,'_',-1)+1,LOCATE(file_path,'.',-1)-LOCATE(file_path,'_',-1)-1) AS INT ) AS FileNumber\n" +
                "FROM sp_list_directory(" + SQLUtils.toSQLString( _etdDir ) + ",1)\n" +
                "WHERE file_type='F' AND RIGHT(file_path,4)='.etd' AND FileNumber>=?" +
                " ORDER BY FileNumber;\n" +
                "end\n";
        try {
            // Prepared once for the worker's lifetime; executeStatement serves the object lookups,
            // profiling calls and uninstall.
            PreparedStatement listAndReadETDFiles = _connection.prepareStatement( sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
            try {
                Statement executeStatement = _connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
                try {
                    while( true ) {
                        boolean continueScanning;
                        
                        synchronized( this ) {
                            continueScanning = !_paused;
                        }

                        if( continueScanning ) {
                            // Scan the folder
                            synchronized( this ) {
                                _lastScanTime = System.currentTimeMillis();
                            }
                            
                            etdFiles.clear();
                            
                            // Start from the last ETD file we processed
                            listAndReadETDFiles.setInt( 1, _lastETDFileNumber );
                            
                            // Binding the last processed number lists that file again, since it
                            // may have grown; the initial -1 lists every file.
                            ResultSet rs = listAndReadETDFiles.executeQuery();
                            try {
                                while( rs.next() ) {
                                    String fileName = rs.getString( 1 );
                                    Date timestamp = rs.getTimestamp( 2 );
                                    int fileNumber = rs.getInt( 3 );
                                    
                                    etdFiles.add( new ETDFile( fileName, timestamp, fileNumber ) );
                                }
                            } finally {
                                rs.close();
                            }
                            
                            // Process the files (if any)
                            if( !etdFiles.isEmpty() ) {
                                for( int i = 0; i < etdFiles.size(); ++i ) {
                                    if( initialScan ) {
                                        fireReadingETDBacklogEvent( i + 1, etdFiles.size() );
                                    }
                                    
                                    ETDFile file = etdFiles.get( i );
                                    
                                    // Files come in ascending number order. The last processed
                                    // file is read again only when its modification time changed,
                                    // and processOneFile then skips its handled records using
                                    // _lastETDRecordNumber.
                                    if( file.fileNumber == _lastETDFileNumber ) {
                                        // Skip the last processed file if it has not been modified since
                                        if( file.timestamp.equals( _lastETDFileModifiedTime ) ) {
                                            continue;
                                        }
                                    } else {
                                        // A new file: all of its records need to be read
                                        _lastETDRecordNumber = -1;
                                    }
                                    
                                    // An SQLException here leaves the loop and ends the worker
                                    // through the outer catch, without any uninstall.
                                    processOneFile( file.fileName );

                                    boolean shutdownRequested;
                                    
                                    synchronized( this ) {
                                        shutdownRequested = _shutdownRequested;
                                    }
                                    
                                    // Shutdown is checked after each file, so a long backlog stops
                                    // between files rather than at the end.
                                    if( shutdownRequested ) {
                                        fireReadingETDBacklogEvent( 0, etdFiles.size() );
                                        break;
                                    }
                                }
                                
                                if( initialScan ) {
                                    fireReadingETDBacklogEvent( 0, etdFiles.size() );
                                }
                                
                                // Record the last file's number and timestamp
                                ETDFile file = etdFiles.get( etdFiles.size() - 1 );
                                
                                // The last listed file becomes the resume point even when it was
                                // skipped as unchanged, so the next scan starts from the same
                                // number.
                                _lastETDFileNumber = file.fileNumber;
                                _lastETDFileModifiedTime = file.timestamp;
                            }
                            
                            initialScan = false;
                        }
                            
                        // Checked while paused too, so that stop() ends a paused processor.
                        synchronized( this ) {
                            if( _shutdownRequested ) {
                                break;
                            }
                        }

                        boolean shouldDeleteFiles;
                        
                        synchronized( this ) {
                            shouldDeleteFiles = _deleteFilesRequested;
                        }
                            
                        if( shouldDeleteFiles ) {
                            // Runs between scans, so no file is being read while they are deleted.
                            // Resetting the position makes the next scan read the restarted
                            // session's files from the beginning.
                            deleteETDFilesNow();
        
                            _deleteFilesRequested = false;
                            
                            // Start over from the first file and record
                            _lastETDFileNumber = -1;
                            _lastETDFileModifiedTime = null;
                            _lastETDRecordNumber = -1;
                        }
        
                        // Called every tick, paused or not, with the worker's own statement.
                        _operations.lookupObjectIDs( executeStatement );
                        
                        boolean resetData = false;
                        
                        // Flags are taken and cleared under the lock, while the SQL runs outside
                        // it so other threads are not held up.
                        synchronized( this ) {
                            if( _profilingResetRequested ) {
                                resetData = true;
                                _profilingResetRequested = false;
                            }
                        }
                        
                        if( resetData ) {
                            // A reset also sets the refresh flag, which the check just below picks
                            // up in the same tick.
                            resetProfilingData( executeStatement );
                        }
                        
                        boolean refreshData = false;
                            
                        synchronized( this ) {
                            if( _profilingRefreshRequested ) {
                                refreshData = true;
                                _profilingRefreshRequested = false;
                            }
                        }
                        
                        if( refreshData ) {
                            fetchProfilingData( executeStatement );
                        }
                        
                        long currentTime = System.currentTimeMillis();
                        long lastScanTime = getLastScanTime();
                        
                        // Sleep for the rest of the polling interval
                        if( lastScanTime + POLLING_INTERVAL_MS > currentTime ) {
                            try {
                                long waitTime = lastScanTime + POLLING_INTERVAL_MS - currentTime;
                                
                                // Sleeps for what is left of the 2000 ms since the last scan: a
                                // scan at 10000 ms with the time now 10600 ms sleeps 1400 ms. A
                                // tick that finishes within the interval is counted in onTimeTicks.
                                ++onTimeTicks;
                                
                                Thread.sleep( waitTime );
                            } catch( InterruptedException ex ) {
                                // An interrupt ends the loop like a shutdown request and still
                                // reaches the uninstall check below.
                                break;
                            }
                        }
                        
                        synchronized( this ) {
                            if( !_paused ) {
                                // unpausedTicks counts every unpaused tick. After at least 4,
                                // an onTimeTicks/unpausedTicks ratio under 0.75 fires the event and
                                // restarts both counts: 4 ticks of which 2 slept give 0.5.
                                ++unpausedTicks;
                            }
                        }

                        // Notify listeners when fewer than 75% of the ticks finished within the polling interval
                        if( unpausedTicks >= 4 ) {
                            if( ( (double)onTimeTicks / (double)unpausedTicks ) < 0.75 ) {
                                unpausedTicks = 0;
                                onTimeTicks = 0;
                                
                                fireETDProcessorFallingBehindEvent();
                            }
                        }
                    }

                    boolean uninstallRequested;
                    
                    synchronized( this ) {
                        uninstallRequested = _uninstallRequested;
                    }
                    
                    // Uninstall runs on the worker while executeStatement is still open, before
                    // the statements close and stop() closes the connection.
                    if( uninstallRequested ) {
                        uninstall( executeStatement );
                    }
                } finally {
                    if( executeStatement != null ) {
                        executeStatement.close();
                    }
                }
            } finally {
                if( listAndReadETDFiles != null ) {
                    listAndReadETDFiles.close();
                }
            }
        } catch( SQLException ex ) {
            // Any SQL failure ends the worker thread. Listeners hear of it on the EDT, and a later
            // stop() finds the thread dead and only closes the connection.
            fireSQLFailed( ex );
        }
    }
    
    /**
     * Runs on the worker: one server-side block stops the session, deletes every trace file in the
     * directory through a cursor, then starts the session again. A failure is reported to
     * listeners instead of ending the worker.
     */
    private void deleteETDFilesNow() {
        String sql = "UNKNOWN";

        try {
            Statement statement = _connection.createStatement();
            try {
                // Stop the session while the files are deleted, then start it again
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append( "begin\n" );
                sqlBuilder.append( "declare filePath long nvarchar;\n" );
                
                sqlBuilder.append( "declare FileCursor cursor for \n" );
                // Uses the same pattern as getTotalETDFileSize, with the underscore standing for
                // the path separator.
                sqlBuilder.append( "select file_path from sp_list_directory(" + SQLUtils.toSQLString( _etdDir ) + ",1)" + " WHERE file_type='F' and file_path like '"
                        + SQLUtils.escapeForSQLString( _etdDir ) + "_" + ETD_FILE_PREFIX + "%.etd';" );
                sqlBuilder.append( "alter trace event session " + TRACE_EVENT_SESSION_NAME + " STATE=STOP;\n" );
                sqlBuilder.append( "open FileCursor;\n" );
                sqlBuilder.append( "lp: LOOP\n" );
                sqlBuilder.append( "fetch next FileCursor into filePath;\n" );
                sqlBuilder.append( "if sqlcode<>0 then leave lp end if;\n" );
                sqlBuilder.append( "call sp_delete_file( filePath );\n" );
                sqlBuilder.append( "end loop;\n" );
                sqlBuilder.append( "close FileCursor;\n" );

                sqlBuilder.append( "alter trace event session " + TRACE_EVENT_SESSION_NAME + " STATE=START;\n" );
                    
                sqlBuilder.append( "end" );

                sql = sqlBuilder.toString();
                
                statement.execute( sql );
            } finally {
                if( statement != null ) {
                    statement.close();
                }
            }
        } catch( SQLException ex ) {
            fireSQLFailed( ex );
        }
    }
    
    /**
     * Reads the given trace event file from the server and processes the records that have not been processed yet.
     * 
     * @param fileName the path of the ETD file on the server
     */
    private void processOneFile( String fileName ) throws SQLException {
        // Stays -1 until a record is read, so an empty or unreadable file leaves the saved record
        // position unchanged.
        int maxRecordNumber = -1;

        byte[] etdBlob;

        try {
            if( _getETDRecordsStatement == null ) {
                _getETDRecordsStatement = _connection.prepareStatement(
                        "select compress( xp_read_file(?), 'gzip' )", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
            }
             
            etdBlob = null;
            _getETDRecordsStatement.setString( 1, fileName );
            ResultSet rs = _getETDRecordsStatement.executeQuery();
            try {
                if( rs.next() ) {
                    etdBlob = rs.getBytes( 1 );
                }
            } finally {
                rs.close();
            }
            
            // No row, or a null value, skips the file and keeps the position as it was.
            if( etdBlob == null ) {
                return;
            }
        } catch( SQLException ex ) {
            throw ex;
        }
        
        try {
            // The server sent the file compressed with gzip, so it is unpacked here through a
            // 32768-byte buffer before ETDReader parses it.
            ETDReader reader = new ETDReader( new GZIPInputStream( new ByteArrayInputStream( etdBlob ), 32768 ) );
            try {
                // Skip records we've already handled
                if( _lastETDRecordNumber != -1 ) {
                    // Skips _lastETDRecordNumber + 1 records, 42 after record 41, so only records
                    // appended since the last read are processed.
                    reader.skipRecords( _lastETDRecordNumber + 1 );
                }
    
                while( true ) {
                    ETDReader.Record record = reader.getNextRecord();
                            
                    if( record == null ) {
                        break;
                    }
                    
                    maxRecordNumber = (int)record.recordNumber;
                    
                    // Records are handed on in file order, which the request and response pairing
                    // in processData depends on.
                    processData( record, record.timestamp, record.eventName );
                }
            } finally {
                if( reader != null ) {
                    reader.close();
                }
            }
        } catch( ETDReader.ETDReaderException | IOException ex ) {
            // Ignore: process whatever could be read
        }
        
        // The position advances to the highest record read even when reading stopped early, so
        // records after a failure point are read when the file is next rescanned with a new
        // modification time.
        if( maxRecordNumber != -1 ) {
            _lastETDRecordNumber = maxRecordNumber;
        }
    }

    /**
     * Processes a single ETD record.
     * 
     * @param timestamp the timestamp of the record
     */
    private void processData( ETDReader.Record record, long timestamp, String tagName ) {
        // Console and HTTP log records go to connection -1 and are added before the profiler
        // connection filter, so they are kept whatever connection produced them.
        switch( tagName ) {
            case SYS_ConsoleLog_Information:
                {
                    ConsoleMessageOperation op = new ConsoleMessageOperation( _operations, timestamp,
                            ConsoleMessageOperation.Type.INFORMATION, record.getStringField( "message" ) );
                    _operations.addOperation( -1, op );
                    return;
                }
            case SYS_ConsoleLog_Warning:
                {
                    ConsoleMessageOperation op = new ConsoleMessageOperation( _operations, timestamp,
                            ConsoleMessageOperation.Type.WARNING, record.getStringField( "message" ) );
                    _operations.addOperation( -1, op );
                    return;
                }
            case SYS_ConsoleLog_Error:
                {
                    ConsoleMessageOperation op = new ConsoleMessageOperation( _operations, timestamp,
                            ConsoleMessageOperation.Type.ERROR, record.getStringField( "message" ) );
                    _operations.addOperation( -1, op );
                    return;
                }
            case SYS_HTTP_Log:
                {
                    WebServerMessageOperation op = new WebServerMessageOperation( _operations, timestamp,
                            record.getStringField( "message" ) );
                    _operations.addOperation( -1, op );
                    return;
                }
            default:
                break;
        }

        int conn_id;
        
        String eventName;
        
        if( tagName.startsWith( "SYS_" ) ) {
            // conn_id is a field that exists on all system events
            conn_id = (int)record.getLongField( "conn_id" );
        } else {
            // User trace events carry no conn_id field, so they are filed under -1 here; the
            // connection options event may move itself later.
            conn_id = -1;
        }
        
        // Events from this connection, other profiler connections and running profiler event
        // handlers stop at the check below.
        eventName = tagName;

        // Skip over profiling connections
        if( _profilerConnectionIDs.contains( conn_id ) ) {
            return;
        }

        switch( eventName ) {
            // Opens a connect operation. Connect and ResConnect find it as the connection's last
            // operation, or create one when the request was not logged.
            case SYS_RLL_ReqConnect:
                {
                    ConnectOperation connect = new ConnectOperation( _operations, timestamp );
                    _operations.addOperation( conn_id, connect );
                    break;
                }
                
            case SYS_RLL_Connect:
                {
                    Operation lastOperation = _operations.getLastOperation( conn_id );

                    if( !( lastOperation instanceof ConnectOperation ) ) {
                        lastOperation = new ConnectOperation( _operations, timestamp );
                        _operations.addOperation( conn_id, lastOperation );
                    }
                    
                    ((ConnectOperation)lastOperation).setUser( record.getStringField( "user" ) );
                    ((ConnectOperation)lastOperation).setDBName( record.getStringField( "dbn" ) );
                    break;
                }

            case SYS_RLL_ResConnect:
                {
                    Operation lastOperation = _operations.getLastOperation( conn_id );

                    if( !( lastOperation instanceof ConnectOperation ) ) {
                        lastOperation = new ConnectOperation( _operations, timestamp );
                        _operations.addOperation( conn_id, lastOperation );
                    }

                    // The connect ends here. The profiler ID table is reread because the new
                    // connection may be another profiler that added itself; a read failure keeps
                    // the current set.
                    _operations.setEndTime( conn_id, lastOperation, timestamp );

                    try {
                        refreshProfilerConnectionIDs( null );
                    } catch( SQLException ex ) {
                        // Ignore
                    }
                    break;
                }
                
            case SYS_RLL_Disconnect:
                {
                    // A disconnect is a single operation with no matching response.
                    DisconnectOperation op = new DisconnectOperation( _operations, timestamp, record.getStringField( "user" ),
                        record.getStringField( "db" ) );
                    _operations.addOperation( conn_id, op );
                    break;
                }

            // Commit and rollback become executions with fixed SQL text. Their response ends the
            // last operation only when it is such an execution; otherwise a debug line is printed.
            case SYS_RLL_ReqCommit:
                {
                    ExecuteStatementOperation op = new ExecuteStatementOperation( _operations, timestamp, "commit" );
                    _operations.addOperation( conn_id, op );
                    break;
                }
    
            case SYS_RLL_ResCommit:
                {
                    Operation lastOperation = _operations.getLastOperation( conn_id );

                    if( lastOperation instanceof ExecuteStatementOperation ) {
                        _operations.setEndTime( conn_id, lastOperation, timestamp );
                    } else {
                        Dbg.printlnEx( "SYS_RLL_ResCommit has no SYS_RLL_ReqCommit\n" + 
                            "Timestamp=" + _canonicalDateFormatter.format( new Date( timestamp ) ) + "\n" +
                            "ConnectionID=" + conn_id + "\n" );
                    }
                    
                    break;
                }
    
            case SYS_RLL_ReqRollback:
                {
                    ExecuteStatementOperation op = new ExecuteStatementOperation( _operations, timestamp, "rollback" );
                    _operations.addOperation( conn_id, op );
                    break;
                }
    
            case SYS_RLL_ResRollback:
                {
                    Operation lastOperation = _operations.getLastOperation( conn_id );

                    if( lastOperation instanceof ExecuteStatementOperation ) {
                        _operations.setEndTime( conn_id, lastOperation, timestamp );
                    } else {
                        Dbg.printlnEx( "SYS_RLL_ResRollback has no SYS_RLL_ReqRollback\n" + 
                            "Timestamp=" + _canonicalDateFormatter.format( new Date( timestamp ) ) + "\n" +
                            "ConnectionID=" + conn_id + "\n" );
                    }
                    
                    break;
                }
                
            case SYS_RLL_ReqPrepare:
                {
                    Operation op;
                    String sql = record.getStringField( "sql_string" );
                    
                    // Example: select 1 becomes an execution that records its preparation start,
                    // while insert into t values(:?) becomes a prepared statement that later
                    // execute requests refer to by handle. Null SQL also becomes a prepared
                    // statement.
                    if( ( sql != null ) && ( sql.indexOf( ":?" ) == -1 ) ) {
                        // Statement without host variables: treat it as an execution
                        op = new ExecuteStatementOperation( _operations, timestamp, sql );
                        
                        ( (ExecuteStatementOperation)op ).setStatementPreparationStart( timestamp );
                    } else {
                        op = new PrepareStatementOperation( _operations, timestamp, sql );
                    }
                    
                    _operations.addOperation( conn_id, op );

                    // The request record is cached under this connection so ResPrepare can find
                    // the operation.
                    addETDRecord( conn_id, record, op );
                    break;
                }
    
            case SYS_RLL_ResPrepare:
                {
                    // Pairs with the latest cached prepare request and removes it along with any
                    // records cached after it.
                    ETDReader.Record earlierRecord = findLastETDRecord( conn_id, SYS_RLL_ReqPrepare );

                    if( earlierRecord != null ) {
                        removeETDRecords( conn_id, SYS_RLL_ReqPrepare );
                        
                        Operation op = earlierRecord.operation;
                        long statementHandle = record.getLongField( "stmt_handle" );
                        
                        // A handle above 0 is stored and announced so later execute, open, drop
                        // and cached drop records find this operation by handle. The prepare
                        // itself ends here.
                        if( op instanceof PrepareStatementOperation ) {
                            if( statementHandle > 0 ) {
                                ( (PrepareStatementOperation)op ).setStatementHandle( statementHandle );
                                _operations.notifyOperationStatementHandleSet( op, statementHandle );
                            }
                            
                            _operations.setEndTime( conn_id, op, timestamp );
                        } else if( op instanceof ExecuteStatementOperation && statementHandle > 0 ) {
                            ( (StatementExecution)op ).setStatementHandle( statementHandle );
                            // An execution keeps running; it only gets its handle and preparation
                            // end time.
                            _operations.notifyOperationStatementHandleSet( op, statementHandle );
                            ( (StatementExecution)op ).setStatementPreparationEnd( timestamp );
                        }
                    }
                    
                    break;
                }
    
            case SYS_RLL_ReqCursorOpen:
                {
                    long statementHandle = record.getLongField( "stmt_handle" );
                    // Finds what the handle last referred to: a prepared statement gets a new
                    // execution of it, a finished plain execution is repeated as a new operation
                    // with the same SQL and handle, and a running one is reused. An unknown handle
                    // is ignored.
                    Operation operation = _operations.getLastOperationForStatementHandle( conn_id, statementHandle );

                    if( operation != null ) {
                        if( operation instanceof PrepareStatementOperation ) {
                            operation = new ExecutePreparedStatementOperation( _operations, timestamp, statementHandle, (PrepareStatementOperation)operation );
                            _operations.addOperation( conn_id, operation );
                        } else if( operation.getEndTime() != 0 ) {
                            // The statement has already ended: start a new execution of the same SQL
                            String sql = ( (ExecuteStatementOperation)operation ).getSQL();
                            ExecuteStatementOperation executeOperation = new ExecuteStatementOperation( _operations, timestamp, sql );
                            executeOperation.setStatementHandle( statementHandle );
                            _operations.addOperation( conn_id, executeOperation );
                            operation = executeOperation;
                        }

                        addETDRecord( conn_id, record, operation );
                        ( (StatementExecution)operation ).setStatementExecutionStart( timestamp );
                    }
                    break;
                }
    
            case SYS_RLL_ResCursorOpen:
                {
                    ETDReader.Record earlierRecord = findLastETDRecord( conn_id, SYS_RLL_ReqCursorOpen );

                    if( earlierRecord != null ) {
                        removeETDRecords( conn_id, SYS_RLL_ReqCursorOpen );

                        // Cursor handles above 0 are attached to the execution, so fetch and close
                        // records, which carry only the cursor handle, find it through
                        // getOperationForCursor.
                        long cursorHandle = record.getLongField( "cursor_handle" );

                        if( cursorHandle > 0 ) {
                            ( (StatementExecution)earlierRecord.operation ).addCursorHandle( cursorHandle );
                            _operations.notifyCursorHandleSet( earlierRecord.operation, cursorHandle );
                        }

                        ( (StatementExecution)earlierRecord.operation ).setStatementExecutionEnd( timestamp );
                    }
        
                    break;
                }
    
            case SYS_RLL_ReqCursorClose:
                {
                    long cursorHandle = record.getLongField( "cursor_handle" );
                    // Looks the operation up by cursor handle and caches the close request against
                    // it; an unknown cursor is ignored.
                    StatementExecution removedOperation = _operations.getOperationForCursor( conn_id, cursorHandle );
                    
                    if( removedOperation != null ) {
                        addETDRecord( conn_id, record, removedOperation );
                    }
                    
                    break;
                }
                
            case SYS_RLL_ResCursorClose:
                {
                    ETDReader.Record earlierRecord = findLastETDRecord( conn_id, SYS_RLL_ReqCursorClose );
                    
                    if( earlierRecord != null ) {
                        removeETDRecords( conn_id, SYS_RLL_ReqCursorClose );
                            
                        long cursorHandle = earlierRecord.getLongField( "cursor_handle" );
                        
                        // The operation ends only for a positive handle, taken from the request
                        // record rather than this response.
                        if( ( cursorHandle > 0 ) ) {
                            _operations.setEndTime( conn_id, (StatementExecution)earlierRecord.operation, timestamp );
                        }
                    }
                    
                    break;
                }
    
            case SYS_RLL_ResCursorCloseByName:
                {
                    // Closing by name has no request record, so the response's cursor handle is
                    // looked up directly.
                    long cursorHandle = record.getLongField( "cursor_handle" );

                    if( cursorHandle > 0 ) {
                        StatementExecution removedOperation = _operations.getOperationForCursor( conn_id, cursorHandle );

                        if( removedOperation != null ) {
                            _operations.setEndTime( conn_id, removedOperation, timestamp );
                        }
                    }
    
                    break;
                }

            case SYS_RLL_ReqStatementExecute:
                {
                    long handle = record.getLongField( "handle" );
                    // Same reuse rules as a cursor open, except that an unknown handle creates an
                    // execution whose SQL is the bundle's unknown-statement text with the handle
                    // number in it.
                    Operation operation = _operations.getLastOperationForStatementHandle( conn_id, handle );

                    if( operation != null ) {
                        if( operation instanceof PrepareStatementOperation ) {
                            long statementHandle = ( (PrepareStatementOperation)operation ).getStatementHandle();
                            operation = new ExecutePreparedStatementOperation( _operations, timestamp, statementHandle, (PrepareStatementOperation)operation );
                            _operations.addOperation( conn_id, operation );
                        } else if( operation.getEndTime() != 0 ) {
                            String sql = ( (ExecuteStatementOperation)operation ).getSQL();
                            ExecuteStatementOperation executeOperation = new ExecuteStatementOperation( _operations, timestamp, sql );
                            executeOperation.setStatementHandle( handle );
                            _operations.addOperation( conn_id, executeOperation );
                            operation = executeOperation;
                        }
                    } else {
                        // The statement was prepared before logging started, so its SQL is unknown
                        operation = new ExecuteStatementOperation( _operations, timestamp, _bundle.get( "ETD_PROCESSOR_UNKNOWN_SQL", Long.toString( handle ) ) );
                        ( (ExecuteStatementOperation)operation ).setStatementHandle( handle );
                        _operations.addOperation( conn_id, operation );
                    }

                    addETDRecord( conn_id, record, operation );
                    
                    if( operation instanceof StatementExecution ) {
                        ( (StatementExecution)operation ).setStatementExecutionStart( timestamp );
                    }
                    break;
                }

            case SYS_RLL_ResStatementExecute:
                {
                    ETDReader.Record earlierRecord = findLastETDRecord( conn_id, SYS_RLL_ReqStatementExecute );
        
                    if( earlierRecord != null ) {
                        removeETDRecords( conn_id, SYS_RLL_ReqStatementExecute );
    
                        // Every execution gets its execution end. Only an execution of a prepared
                        // statement also ends here; plain executions end through other records.
                        if( earlierRecord.operation instanceof StatementExecution ) {
                            ( (StatementExecution)earlierRecord.operation ).setStatementExecutionEnd( timestamp );
                        }
                        
                        if( earlierRecord.operation instanceof ExecutePreparedStatementOperation ) {
                            _operations.setEndTime( conn_id, earlierRecord.operation, timestamp );
                        }
                    } else {
                        // With no cached request, the response may belong to a statement running
                        // when logging started. createInitialOperation made an incomplete
                        // operation for it, which ends here.
                        IncompleteExecuteStatementOperation lastIncompleteOperation = _operations.getIncompleteExecuteStatementOperation( conn_id );
                        
                        if( lastIncompleteOperation != null ) {
                            _operations.setEndTime( conn_id, lastIncompleteOperation, timestamp );
                        }
                    }
                     
                    break;
                }

            case SYS_RLL_ReqCursorFetch:
                {
                    long cursor_handle = record.getLongField( "cursor_handle" );

                    // Fetches on cursor handles 0 or below, or on unknown cursors, are not
                    // recorded.
                    if( cursor_handle > 0 ) {
                        StatementExecution operation = _operations.getOperationForCursor( conn_id, cursor_handle );

                        if( ( operation != null ) ) {
                            operation.setStatementFetchStart( timestamp );
                            addETDRecord( conn_id, record, operation );
                        }
                    }

                    break;
                }
    
            case SYS_RLL_ResCursorFetch:
                {
                    ETDReader.Record earlierRecord = findLastETDRecord( conn_id, SYS_RLL_ReqCursorFetch );
                    
                    if( earlierRecord != null ) {
                        // Only the matching request is removed, unlike the other responses, which
                        // also drop records cached after it.
                        removeETDRecord( conn_id, earlierRecord );
                        
                        StatementExecution statementExecution = (StatementExecution)earlierRecord.operation;
    
                        statementExecution.setStatementFetchEnd( timestamp );
                    }
                    break;
                }

            case SYS_RLL_DBCursorPlan:
                {
                    // The plan goes to the connection's current operation when that is a statement
                    // execution and the plan text is not empty.
                    Operation operation = _operations.getCurrentOperation( conn_id );
                    
                    if( operation != null ) {
                        String textPlan = record.getStringField( "plan" );
    
                        if( textPlan != null && !textPlan.isEmpty() && operation instanceof StatementExecution ) {
                            ( (StatementExecution)operation ).setTextPlan( textPlan );
                        }
                    }
    
                    break;
                }
    
            case SYS_RLL_HostVariable:
                {
                    Operation this_operation = _operations.getCurrentOperation( conn_id );

                    // Host variable values are set by their order field on the current execution
                    // of a prepared statement; other operations ignore them.
                    if( this_operation != null && this_operation instanceof ExecutePreparedStatementOperation ) {
                        int order = (int)record.getLongField( "order" );
                        String host_variable = record.getStringField( "host_variable_value" );
                        ( (ExecutePreparedStatementOperation)this_operation ).setParameter( order, host_variable );
                    }
    
                    break;
                }
    
            case SYS_RLL_ReqStatementDrop:
                {
                    long statementHandle = record.getLongField( "stmt_handle" );
                    // A drop of a prepared statement becomes its own drop operation linked to the
                    // prepare; for any other known operation the request is cached against that
                    // operation itself.
                    Operation operation = _operations.getLastOperationForStatementHandle( conn_id, statementHandle );

                    if( operation != null ) {
                        if( operation instanceof PrepareStatementOperation ) {
                            operation = new DropPreparedStatementOperation( _operations, timestamp, statementHandle, (PrepareStatementOperation)operation );
                            _operations.addOperation( conn_id, operation );
                        }

                        addETDRecord( conn_id, record, operation );
                    }
    
                    break;
                }
                
            case SYS_RLL_ResStatementDrop:
                {
                    ETDReader.Record earlierRecord = findLastETDRecord( conn_id, SYS_RLL_ReqStatementDrop );

                    if( earlierRecord != null ) {
                        // Ends the operation cached with the request, announces the handle as
                        // dropped, then removes every cached record of that operation, the request
                        // included.
                        _operations.setEndTime( conn_id, earlierRecord.operation, timestamp );
        
                        if( earlierRecord.operation instanceof StatementExecution ) {
                            long drop_statement_handle = ( (StatementExecution)earlierRecord.operation ).getStatementHandle();
            
                            if( drop_statement_handle > 0 ) {
                                _operations.notifyOperationStatementHandleDropped( conn_id, drop_statement_handle );
                            }
                        }
        
                        deleteETDRecordsForOperation( conn_id, earlierRecord.operation );
                    }
                    
                    break;
                }
                
            case SYS_RLL_ReqCachedDropStatement:
                {
                    long statementHandle = record.getLongField( "stmt_handle" );
                    // A cached drop ends whatever operation last used the handle; there is no
                    // response record to wait for.
                    Operation operation = _operations.getLastOperationForStatementHandle( conn_id, statementHandle );
                    
                    if( operation != null ) {
                        _operations.setEndTime( conn_id, operation, timestamp );
                    } else if( dbgEnabled() ) {
                        Dbg.printlnEx( "SYS_RLL_ReqCachedDropStatment with handle " + statementHandle
                                + " has no corresponding source operation." );
                    }
                    
                    break;
                }
    
            case SYS_RLL_ReqExecuteImmediate:
                {
                    String sql = record.getStringField( "sql_string" );
                    // Execute immediate always makes a new execution with the logged SQL; its
                    // response sets both the execution end and the operation end.
                    Operation op = new ExecuteStatementOperation( _operations, timestamp, sql );
                    _operations.addOperation( conn_id, op );
                    addETDRecord( conn_id, record, op );
                    ( (StatementExecution)op ).setStatementExecutionStart( timestamp );
                    break;
                }
    
            case SYS_RLL_ResExecuteImmediate:
                {
                    ETDReader.Record earlierRecord = findLastETDRecord( conn_id, SYS_RLL_ReqExecuteImmediate );
                    
                    if( earlierRecord != null ) {
                        removeETDRecords( conn_id, SYS_RLL_ReqExecuteImmediate );
        
                        Operation op = earlierRecord.operation;
        
                        ( (StatementExecution)op ).setStatementExecutionEnd( timestamp );
                        _operations.setEndTime( conn_id, op, timestamp );
                    }
                    
                    break;
                }

            case SYS_RLL_StartProcedure:
                {
                    // Procedure calls are tracked only inside a current plain execution, and the
                    // start record is cached against it.
                    Operation operation = _operations.getCurrentOperation( conn_id );

                    if( operation instanceof ExecuteStatementOperation ) {
                        addETDRecord( conn_id, record, operation );
                    }
                    
                    break;
                }
                
            case SYS_RLL_StopProcedure:
                {
                    // Pairs with the latest procedure start and removes it with any records cached
                    // after it; the statement gets the start record's time and this record's time.
                    ETDReader.Record earlierRecord = findLastETDRecord( conn_id, SYS_RLL_StartProcedure );

                    if( earlierRecord != null ) {
                        removeETDRecords( conn_id, SYS_RLL_StartProcedure );

                        int line_number = (int)earlierRecord.getLongField( "line_number" );
                        
                        String sqlString = earlierRecord.getStringField( "sql_string" );
                        String procedure_name = earlierRecord.getStringField( "procedure_name" );
                        
                        // The name *batch* is stored as no procedure name.
                        if( procedure_name.equals( "*batch*" ) ) {
                            procedure_name = null;
                        }
        
                        if( earlierRecord.operation instanceof StatementExecution ) {
                            ( (StatementExecution)earlierRecord.operation ).addStoredProcedureStatement( earlierRecord.timestamp, timestamp, procedure_name, line_number, sqlString );
                            
                            // Each finished procedure statement schedules a throttled profiling
                            // refresh when profiling data is logged.
                            if( _options.logProfilingData ) {
                                scheduleProfilingDataUpdate();
                            }
                        }
                    }
                    
                    break;
                }

            case SYS_RLL_EventHandlerBegin:
                {
                    // Handlers of the profiler's own events mark their connection as a profiler
                    // connection until the matching end record, so the statements they run are
                    // filtered at the top of this method.
                    String procedure_name = record.getStringField( "procedure_name" );

                    if( isInternalDatabaseEvent( procedure_name ) ) {
                        // Ignore this connection while the profiler's event handler runs
                        _profilerConnectionIDs.add( conn_id );
                        return;
                    }

                    DatabaseEventOperation eventOperation = new DatabaseEventOperation( _operations, procedure_name, timestamp );
                    _operations.addOperation( conn_id, eventOperation );
                    break;
                }

            case SYS_RLL_EventHandlerEnd:
                {
                    String procedure_name = record.getStringField( "procedure_name" );

                    if( isInternalDatabaseEvent( procedure_name ) ) {
                        _profilerConnectionIDs.remove( conn_id );
                        return;
                    }
                    
                    Operation operation = _operations.getLastOperation( conn_id );
                    
                    // Only a database event operation that is the connection's last operation is
                    // ended.
                    if( ( operation != null ) && ( operation instanceof DatabaseEventOperation ) ) {
                        _operations.setEndTime( conn_id, operation, timestamp );

                        if( _options.logProfilingData ) {
                            scheduleProfilingDataUpdate();
                        }
                    }

                    break;
                }

            case SYS_RLL_StartEventHandler:
            case SYS_RLL_StopEventHandler:
                {
                    // Statement records inside a database event handler: a start adds the
                    // statement with its line and SQL, a stop records when the last statement
                    // finished.
                    String procedure_name = record.getStringField( "procedure_name" );
                    
                    if( isInternalDatabaseEvent( procedure_name ) ) {
                        return;
                    }

                    Operation operation = _operations.getLastOperation( conn_id );
                    
                    if( ( operation != null ) && ( operation instanceof DatabaseEventOperation ) ) {
                        if( eventName.equals( SYS_RLL_StartEventHandler ) ) {
                            String sql = record.getStringField( "sql_string" );
                            int line_number = (int)record.getLongField( "line_number" );
                            
                            ( (DatabaseEventOperation)operation ).addStatement( timestamp, line_number, sql );
                        } else {
                            ( (DatabaseEventOperation)operation ).setLastStatementTime( timestamp );
                        }
                    }

                    break;
                }

            case SYS_RLL_StartTrigger:
                {
                    Operation operation = _operations.getCurrentOperation( conn_id );
                        
                    if( operation instanceof ExecuteStatementOperation ) {
                        addETDRecord( conn_id, record, operation );
                    }
                    break;
                }
                
            case SYS_RLL_StopTrigger:
                {
                    // Trigger records follow the same pairing as procedures, with the trigger name
                    // passed to addTriggerStatement.
                    ETDReader.Record earlierRecord = findLastETDRecord( conn_id, SYS_RLL_StartTrigger );
                    
                    if( earlierRecord != null ) {
                        removeETDRecords( conn_id, SYS_RLL_StartTrigger );

                        int line_number = (int)earlierRecord.getLongField( "line_number" );
                        String sql = earlierRecord.getStringField( "sql_string" );
                        String procedure_name = earlierRecord.getStringField( "procedure_name" );
        
                        if( earlierRecord.operation instanceof StatementExecution ) {
                            ( (StatementExecution)earlierRecord.operation ).addTriggerStatement( earlierRecord.timestamp, timestamp, procedure_name, line_number, sql );
                        
                            if( _options.logProfilingData ) {
                                scheduleProfilingDataUpdate();
                            }
                        }
                    }
                    break;
                }

            case SYS_RLL_ConnectionBlock:
                {
                    Operation currentOperation = _operations.getCurrentOperation( conn_id );

                    if( currentOperation != null ) {
                        // Opens a blocking interval on the current operation with the blocking
                        // connection, the lock type character, table id and row id; lock_row_id is
                        // read as a big integer and narrowed to long.
                        int blockedOnConnID = (int)record.getLongField( "blocked_on_conn" );
                        char lock_table_type = (char)record.getIntField( "lock_type" );
                        int object_id = (int)record.getLongField( "lock_table_id" );
                        long lock_row_id = record.getBigIntegerField( "lock_row_id" ).longValue();
    
                        currentOperation.addBlockingInterval( timestamp, blockedOnConnID, lock_table_type, object_id, lock_row_id );
                        _operations.fireOperationUpdatedEvent( currentOperation );
                    }
                    
                    break;
                }
                
            case SYS_RLL_ConnectionUnBlock:
                {
                    Operation currentOperation = _operations.getCurrentOperation( conn_id );

                    if( currentOperation != null ) {
                        BlockingInterval currentInterval = currentOperation.getCurrentBlockingInterval();
                        
                        // Only the latest interval is closed, and only while it is still open,
                        // shown by an end time of 0.
                        if( currentInterval != null && currentInterval.endTime == 0 ) {
                            currentInterval.endTime = timestamp;
                            _operations.fireOperationUpdatedEvent( currentOperation );
                        }
                    }

                    break;
                }
                
            case SYS_RLL_ConnectionError:
                {
                    Operation lastOperation = _operations.getLastOperation( conn_id );

                    // Errors attach only to a last operation that is still running; it ends here
                    // only when setError leaves a nonzero error code.
                    if( lastOperation != null && lastOperation.getEndTime() == 0 ) {
                        lastOperation.setError( record.getIntField( "sqlcode" ), record.getStringField( "message" ) );
                        
                        if( lastOperation.getErrorCode() != 0 ) {
                            _operations.setEndTime( conn_id, lastOperation, timestamp );
                        }
                    }
                    break;
                }

            case SYS_Task_CheckpointBegin:
            case SYS_Task_DBCleanerBegin:
            case SYS_Task_BackupBegin:
            case SYS_Task_CacheResizeBegin:
            case SYS_Task_CalibrateBegin:
            case SYS_Task_SetMultiprogrammingLevelBegin:
            case SYS_Task_ReorganizeTableBegin:
            {
                // Begin records of server tasks become internal operations with all record fields
                // as parameters, cached until their end record.
                InternalServerOperation newOp = new InternalServerOperation( _operations, timestamp, eventName, getAllEventParameters( record ) );
                _operations.addOperation( conn_id, newOp );
                addETDRecord( conn_id, record, newOp );
                break;
            }
            
            case SYS_Task_CheckpointEnd:
            case SYS_Task_DBCleanerEnd:
            case SYS_Task_BackupEnd:
            case SYS_Task_CacheResizeEnd:
            case SYS_Task_CalibrateEnd:
            case SYS_Task_SetMultiprogrammingLevelEnd:
            case SYS_Task_ReorganizeTableEnd:
            {
                String startTagName;
                
                // The begin name comes from the end name: SYS_Task_BackupEnd loses its last three
                // characters and gains Begin, giving SYS_Task_BackupBegin.
                startTagName = eventName.substring( 0, eventName.length() - "End".length() ) + "Begin";
                
                ETDReader.Record earlierRecord = findLastETDRecord( conn_id, startTagName );
                
                if( earlierRecord != null ) {
                    Operation op = earlierRecord.operation;
                    _operations.setEndTime( conn_id, op, timestamp );

                    // Only the matched begin record is removed.
                    removeETDRecord( conn_id, earlierRecord );
                }
                break;
            }
            
            default:
            {
                // Other system events are ignored
                if( !eventName.startsWith( "SYS_" ) ) {
                    // Profiler events keep severity 200; a user event takes the severity stored in
                    // loggedUserTraceEvents, or 200 when it is not listed.
                    int severity = 200;

                    if( !eventName.startsWith( TRACE_EVENT_NAME_PREFIX ) ) {
                        // Find the severity of the user trace event
                        for( TraceEvent traceEvent : _options.loggedUserTraceEvents ) {
                            if( traceEvent.eventName.equals( eventName ) ) {
                                severity = traceEvent.severity;
                                break;
                            }
                        }
                    }
                    
                    UserTraceOperation operation = new UserTraceOperation( _operations, timestamp, eventName, getAllEventParameters( record ),
                        severity );

                    // A connection options record names the described connection in its
                    // connectionID field. With statement info present, an incomplete execution is
                    // created for that connection first, and the trace operation is then filed
                    // under it too.
                    if( eventName.equals( CONNECTION_OPTIONS_TRACE_EVENT_NAME ) ) {
                        String statementInfo = record.getStringField( "statementInfo" );
                        
                        if( ( statementInfo != null ) && !statementInfo.isEmpty() ) {
                            // Attribute the event to the connection it describes
                            conn_id = record.getIntField( "connectionID" );
                            createInitialOperation( conn_id, timestamp, statementInfo );
                        }
                    }

                    _operations.addOperation( conn_id, operation );
                }
                break;
            }
        }
    }

    /**
     * Splits a comma separated list into tokens.  A backslash escapes a following backslash or comma.
     */
    static ArrayList<String> createTokensFromCommaList( String list ) {
        // Example: a\,b,c\\d gives the tokens a,b and c\d. A backslash before any other character,
        // or at the very end, is kept as is; an empty list gives one empty token and a trailing
        // comma adds an empty last token.
        ArrayList<String> tokens = new ArrayList<String>();
        
        StringBuilder fieldBuffer = new StringBuilder();
        
        int end = list.length();
        
        for( int k = 0; k < end; k++ ) {
            char ch = list.charAt( k );

            if( ch == ',' ) {
                tokens.add( fieldBuffer.toString() );
                fieldBuffer.setLength( 0 );
            } else {
                if( ch == '\\' && k < end - 1 ) {
                    char next = list.charAt( k + 1 );
                    
                    if( next == '\\' || next == ',' ) {
                        fieldBuffer.append( next );
                        k++;
                        continue;
                    }
                }
                
                fieldBuffer.append( ch );
            }
        }

        tokens.add( fieldBuffer.toString() );

        return tokens;
    }

    /**
     * Creates an operation for the statement a connection was executing when logging started.
     */
    private void createInitialOperation( int conn_id, long timestamp, String statementInfo ) {
        // Defaults of -1 and 0 mean not found; a blocking interval is added only when BlockedOn
        // gives a connection number above 0.
        int blockedOnConnID = -1;
        int lock_table_id = -1;
        int mutex_semaphore_id = -1;
        char lock_type = 0;
        long lock_row_id = -1;
        String sql = null;
        
        ArrayList<String> args = createTokensFromCommaList( statementInfo );
        // Tokens are read as name and value pairs. An empty name, an unparsable number or an empty
        // SQL value abandons the whole record, so no operation is created.
        for( int i = 0; i < args.size(); i += 2 ) {
            String field = args.get( i );
            if( field.isEmpty() ) {
                return;
            }
            
            String value = args.get( i + 1 );
            
            if( field.equals( "BlockedOn" ) )
            {
                try {
                    if( ( value != null ) && ( !value.isEmpty() ) ) {
                        blockedOnConnID = Integer.parseInt( value );
                    }
                } catch( NumberFormatException ex ) {
                    return;
                }
            }
            else if( field.equals( "LockRowID" ) )
            {
                try {
                    if( ( value != null ) && ( !value.isEmpty() ) ) {
                        lock_row_id = Long.parseLong( value );
                    }
                } catch( NumberFormatException ex ) {
                    return;
                }
            }
            else if( field.equals( "TableID" ) )
            {
                try {
                    if( ( value != null ) && ( !value.isEmpty() ) ) {
                        lock_table_id = Integer.parseInt( value );
                    }
                } catch( NumberFormatException ex ) {
                    return;
                }
            }
            else if( field.equals( "MutexSemaphoreID" ) )
            {
                try {
                    if( ( value != null ) && ( !value.isEmpty() ) ) {
                        mutex_semaphore_id = Integer.parseInt( value );
                    }
                } catch( NumberFormatException ex ) {
                    return;
                }
            }
            else if( field.equals( "LockObjectType" ) ) {
                // Maps the lock object type names written by the connect handler to the characters
                // used for blocking intervals; any other name leaves 0.
                if( "TABLE".equals( value ) ) {
                    lock_type = 'T';
                }
                
                if( "MUTEX SEMAPHORE".equals( value ) ) {
                    lock_type = 'M';
                }
            }
            else if( field.equals( "SQL" ) ) {
                if( ( value == null ) || value.isEmpty() ) {
                    return;
                }
                sql = value;
            }
        }
        
        // Without an SQL field no operation is made. The lock id passed is the table id for a T
        // lock and the mutex semaphore id otherwise.
        if( sql != null ) {
            IncompleteExecuteStatementOperation op = new IncompleteExecuteStatementOperation( _operations, timestamp, sql );
            _operations.addOperation( conn_id, op );
            
            if( blockedOnConnID > 0 ) {
                op.addBlockingInterval( timestamp, blockedOnConnID, lock_type, lock_type == 'T' ? lock_table_id : mutex_semaphore_id, lock_row_id );
            }
        }
    }
    
    private static Properties getAllEventParameters( ETDReader.Record record ) {
        return record.getAllFields();
    }
    
    ///////////////////// RECORD MANAGEMENT ///////////////////////
    
    private HashMap<Integer,ArrayList<ETDReader.Record>> _etdRecordCache = new HashMap<Integer, ArrayList<ETDReader.Record>>();

    /**
     * Per-connection list of request records waiting for their response, each carrying the
     * operation it belongs to. Lookups pass create as false, so a response on an unknown
     * connection returns null without adding an entry.
     */
    private ArrayList<ETDReader.Record> getETDRecordList( int conn_id, boolean create ) {
        ArrayList<ETDReader.Record> records = _etdRecordCache.get( conn_id );
        
        if( ( records == null ) && create ) {
            records = new ArrayList<ETDReader.Record>();
            _etdRecordCache.put( conn_id, records );
        }
        
        return records;
    }
    
    private void addETDRecord( int conn_id, ETDReader.Record record, Operation operation ) {
        ArrayList<ETDReader.Record> list = getETDRecordList( conn_id, true );
        
        // The operation is stored on the record itself, and the pairing code reads it back through
        // record.operation.
        record.operation = operation;
        list.add( record );
    }
    
    private void deleteETDRecordsForOperation( int conn_id, Operation operation ) {
        ArrayList<ETDReader.Record> records = getETDRecordList( conn_id, false );
        
        if( records != null ) {
            // Remove backwards
            for( int i = records.size() - 1; i >= 0; i-- ) {
                ETDReader.Record record = records.get( i );
                
                // Compared by identity, so every record of this exact operation goes.
                if( record.operation == operation ) {
                    records.remove( i );
                }
            }
        }
    }
    
    private ETDReader.Record findLastETDRecord( int conn_id, String eventName ) {
        ArrayList<ETDReader.Record> records = getETDRecordList( conn_id, false );
        
        if( records != null ) {
            // Search backwards
            for( int i = records.size() - 1; i >= 0; i-- ) {
                ETDReader.Record record = records.get( i );
                
                // The newest matching record wins, so nested requests of the same kind pair with
                // the innermost open one.
                if( record.eventName.equals( eventName ) ) {
                    return record;
                }
            }
        }
        
        return null;
    }
    
    private void removeETDRecord( int conn_id, ETDReader.Record record ) {
        ArrayList<ETDReader.Record> records = getETDRecordList( conn_id, false );
        
        if( records != null ) {
            // Removes the first record equal to the given one.
            records.remove( record );
        }
    }
    
    /**
     * Removes records from the end of the list up to and including the last one with the given event name.
     */
    private void removeETDRecords( int conn_id, String eventName ) {
        // Example: with ReqStatementExecute then StartProcedure cached, removing up to
        // ReqStatementExecute pops StartProcedure and then the request. Callers first find the
        // name with findLastETDRecord, so the loop stops at it.
        ArrayList<ETDReader.Record> records = getETDRecordList( conn_id, false );
        
        if( records != null ) {
            // Remove backwards
            for( int i = records.size() - 1; i >= 0; i-- ) {
                ETDReader.Record record = records.get( i );
                records.remove( i );
                
                if( record.eventName.equals( eventName ) ) {
                    break;
                }
            }
        }
    }
    
    /**
     * Called from processData on the worker. The Swing timer fires on the EDT, and both sides
     * change the flags under this object's lock.
     */
    private void scheduleProfilingDataUpdate() {
        synchronized( this ) {
            // If a refresh is already requested, there is no need to reschedule
            if( _profilingRefreshRequested ) {
                return;
            }
            
            final long timestamp = System.currentTimeMillis();
            
            // The first call starts a 2000 ms timer whose action requests a refresh and stops it.
            // Later calls request at once when the last fetch was over 2000 ms ago, or else
            // restart the timer. Example: last fetch at 10000 ms, a call at 11500 restarts it to
            // fire near 13500, a call at 12500 requests immediately.
            if( _profilingTimer == null ) {
                _profilingTimer = new Timer( LONGEST_PROFILING_REFRESH_DELAY, new ActionListener() {
                    public void actionPerformed( ActionEvent e ) {
                        synchronized( ETDProcessor.this ) {
                            // Request the refresh
                            _profilingRefreshRequested = true;
                            
                            // And deactivate ourselves
                            _profilingTimer.stop();
                        }
                    }
                } );
                
                _profilingTimer.start();
            } else {
                if( ( timestamp - _profilingLastRefreshTime ) > LONGEST_PROFILING_REFRESH_DELAY ) {
                    // The last refresh was too long ago: request one right away
                    _profilingRefreshRequested = true;
                    
                    _profilingTimer.stop();
                } else {
                    _profilingTimer.restart();
                }
            }
        }
    }

    /**
     * Runs the update procedure, then reads line data, the summary and changed sources from this
     * connection's # tables; rows whose type is not one known character are skipped. The three
     * collections are handed to the model on the EDT.
     */
    private void fetchProfilingData( Statement executeStatement ) throws SQLException {
        String sql = "(UNKNOWN)";
        
        Vector<ProfilingLineData> lineData = new Vector<ProfilingLineData>();
        Vector<ProfilingSummaryData> summaryData = new Vector<ProfilingSummaryData>();
        final ProfilingSource source = new ProfilingSource();
        
        try {
            execute_query: {
                executeStatement.execute( "call " + LOGGING_NAME_PREFIX + "_update_profiling_tables()" );
    
                sql = "select object_type,object_name,owner_name,line_num,executions,millisecs,percentage,table_name,foreign_table,foreign_owner from "
                    + "#" + LOGGING_NAME_PREFIX + "_profiling";
                ResultSet rs = executeStatement.executeQuery( sql );
                
                try {
                    while( rs.next() ) {
                        String typeString = rs.getString( 1 );
            
                        if( typeString.length() != 1 ) {
                            continue;
                        }
            
                        ProfilingLineData.Type type = ProfilingLineData.getTypeFromChar( typeString.charAt( 0 ) );

                        if( type == null ) {
                            continue;
                        }
            
                        String name = rs.getString( 2 );
                        String owner = rs.getString( 3 );
                        long line = rs.getLong( 4 );
                        long executions = rs.getLong( 5 );
                        long millis = rs.getLong( 6 );
                        short percentage = rs.getShort( 7 );
                        String local_table = rs.getString( 8 );
                        String foreign_table = rs.getString( 9 );
                        String foreign_owner = rs.getString( 10 );
            
                        lineData.add( new ProfilingLineData( type, name, owner, line, executions, millis, percentage, local_table, foreign_table, foreign_owner ) );
                    }
                } finally {
                    rs.close();
                }
                
                sql = "select object_type,object_name,owner_name,executions,millisecs,table_name,foreign_table,foreign_owner from "
                    + "#" + LOGGING_NAME_PREFIX + "_profiling_summary";
                rs = executeStatement.executeQuery( sql );
               
                try {
                    while( rs.next() ) {
                        String typeString = rs.getString( 1 );
            
                        if( typeString.length() != 1 ) {
                            continue;
                        }
            
                        ProfilingLineData.Type type = ProfilingLineData.getTypeFromChar( typeString.charAt( 0 ) );
            
                        if( type == null ) {
                            continue;
                        }
            
                        String name = rs.getString( 2 );
                        String owner = rs.getString( 3 );
                        long executions = rs.getLong( 4 );
                        long millis = rs.getLong( 5 );
                        String table = rs.getString( 6 );
                        String foreign_table = rs.getString( 7 );
                        String foreign_owner = rs.getString( 8 );
            
                        summaryData.add( new ProfilingSummaryData( type, name, owner, executions, millis, table, foreign_table, foreign_owner ) );
                    }
                } finally {
                    rs.close();
                }

                sql = "select object_type,object_name,owner_name,table_name,src from "
                    + "#" + LOGGING_NAME_PREFIX + "_profiling_summary where src is not null";
                rs = executeStatement.executeQuery( sql );
            
                try {
                    while( rs.next() ) {
                        String typeString = rs.getString( 1 );
            
                        if( typeString.length() != 1 ) {
                            continue;
                        }
            
                        ProfilingLineData.Type type = ProfilingLineData.getTypeFromChar( typeString.charAt( 0 ) );
            
                        if( type == null ) {
                            continue;
                        }
            
                        String name = rs.getString( 2 );
                        String owner = rs.getString( 3 );
                        String table = rs.getString( 4 );
                        String source_defn = rs.getString( 5 );
            
                        source.addSource( type, name, owner, table, source_defn );
                    }
                } finally {
                    rs.close();
                }
            }

            // Remember when the data was fetched
            synchronized( ETDProcessor.this ) {
                // Stored before the EDT update runs; scheduleProfilingDataUpdate compares against
                // this time.
                _profilingLastRefreshTime = System.currentTimeMillis();
            }

            // Hand the data over on the EDT
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    _operations.updateProfilingData( summaryData, lineData, source );
                }
            } );
        } catch( SQLException ex ) {
            throw ex;
        }
    }
    
    /**
     * Requests the worker thread to reset the procedure profiling data.
     */
    void requestResetProfilingData() {
        synchronized( this ) {
            // The reset runs on the worker's next tick, followed by a refresh in the same tick.
            _profilingResetRequested = true;
        }
    }

    private void resetProfilingData( Statement executeStatement ) throws SQLException {
        try {
            // Sends the server's profiling RESET, then asks for a refresh so the model receives
            // the data as it stands after the reset.
            executeStatement.execute( "call sa_server_option('ProcedureProfiling','RESET')" );
            
            // Fetch the reset data on the next tick
            synchronized( ETDProcessor.this ) {
                _profilingRefreshRequested = true;
            }
        } catch( SQLException ex ) {
            throw ex;
        }
    }

    /**
     * Returns the last time the system scanned.
     * 
     * @return the last scanning time, or 0 if there was never a scan
     */
    long getLastScanTime() {
        // run() measures the polling interval from this time.
        synchronized( this ) {
            return _lastScanTime;
        }
    }
    
    /**
     * Checks that the server of the specified connection is version 17 or later and that the database has
     * the sp_read_etd procedure. This call should be made off of the EDT as it does server calls.
     * 
     * @param connection the connection to check the version of (required)
     * @return an error message if the check fails, or <code>null</code> if it is ok to continue on
     */
    static String checkDatabaseVersion( Connection connection ) {
        LoggingBundleBase bundle = LoggingBundle.getBundle();
        String errorMessage = null;
        
        try {
            Statement statement = connection.createStatement();
        
            try {
                // One query returns the version string and the number of procedures named
                // sp_read_etd; the version is checked first, so an old server gets the version
                // error even without the procedure.
                String sql = "select @@version, count(*) from SYS.SYSPROCEDURE P where P.proc_name='sp_read_etd'";
                
                ResultSet rs = statement.executeQuery( sql );
                try {
                    rs.next();
                
                    String version = rs.getString( 1 );
                    
                    if( version == null || version.isEmpty() ) {
                        errorMessage = bundle.get( "ERR_SERVER_IS_NOT_17_OR_LATER", "?" );
                    } else {
                        try {
                            // Check that we are using 17.0 or later
                            if( DatabaseVersion.getDatabaseVersion( version ).getMajorVersion() < 17 ) {
                                errorMessage = bundle.get( "ERR_SERVER_IS_NOT_17_OR_LATER", version );
                            } else {
                                if( rs.getInt( 2 ) == 0 ) {
                                    // sp_read_etd does not exist, so the database needs an upgrade
                                    errorMessage = bundle.get( "ERR_DATABASE_NEEDS_UPGRADE" );
                                }
                            }
                        } catch(NumberFormatException e) {
                            errorMessage = bundle.get( "ERR_SERVER_IS_NOT_17_OR_LATER", version );
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                if( statement != null ) {
                    statement.close();
                }
            }
        } catch( SQLException ex ) {
            // A failed query is reported as a message with the error text and code instead of
            // being thrown.
            errorMessage = bundle.get( "ERR_COULD_NOT_CHECK_DATABASE_VERSION", ex.getLocalizedMessage(), Integer.valueOf( ex.getErrorCode() ) );
        }
        
        return errorMessage;
    }

    ///////////////////// DBG CONTROL FUNCTIONS ///////////////////////
    
    private boolean dbgEnabled() {
        // Returns false, so the debug message in processData for a cached drop without an
        // operation is not printed.
        return false;
    }
    
    private boolean dbgTiming() {
        return false;
    }
    
    private boolean dbgStatements() {
        return false;
    }

    private boolean dbgPreparedStatements()
    {
        return false;
    }
    
    private boolean dbgStoredProcedures() {
        return false;
    }
}
