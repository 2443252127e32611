// Stand-in for one database of the database server: its H2 store, its trace events, trace event
// sessions and database events, and what the profiler's event handlers do, done natively.
package standin.server;

import java.io.File;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Database {
    /** The procedures the server provides, listed in SYS.SYSPROCEDURE. */
    private static final String[] SYSTEM_PROCEDURES = { "sa_server_option", "sp_create_directory", "sp_delete_directory",
        "sp_delete_file", "sp_list_directory", "sp_read_etd", "sp_trace_event_sessions", "sp_trace_event_session_events",
        "sp_trace_event_session_target_options", "sp_trace_events", "xp_read_file" };

    /** H2 function aliases: SQL name, method of Functions. */
    private static final String[][] FUNCTIONS = { { "property", "property" }, { "connection_property", "connectionProperty" },
        { "sa_conn_properties", "connProperties" },
        { "db_property", "dbProperty" }, { "db_name", "dbName" }, { "sp_list_directory", "listDirectory" },
        { "sp_trace_events", "traceEvents" }, { "sp_trace_event_sessions", "traceEventSessions" },
        { "sp_trace_event_session_events", "traceEventSessionEvents" },
        { "sp_trace_event_session_target_options", "traceEventSessionTargetOptions" }, { "standin_table_id", "tableId" } };

    /** How long a statement waits for a lock that another connection holds, in milliseconds. */
    static final int LOCK_TIMEOUT = 86400000;

    /** A trace event: its severity and its declared fields with their kinds ('I', 'U' or 'S'). */
    static final class TraceEventDef {
        final String name;
        int severity = 200;
        final List<String> fields = new ArrayList<>();
        final List<Character> kinds = new ArrayList<>();

        TraceEventDef( String name ) {
            this.name = name;
        }
    }

    /** A database event: connect, deadlock or schedule, with its handler's text (not run). */
    static final class DbEvent {
        final String name, owner, type, source;
        boolean enabled = true;
        long intervalMs, nextRun;
        long[] lastSample;

        DbEvent( String name, String owner, String type, String source ) {
            this.name = name;
            this.owner = owner;
            this.type = type;
            this.source = source;
        }
    }

    /**
     * A procedure made with create procedure: its text, parameters, the statements of its body with
     * the lines of the text they start on, and its profile (executions and time of the procedure,
     * line 0, and of each line).
     */
    static final class Procedure {
        final String name, owner, source;
        final List<String> parameters = new ArrayList<>();
        final List<String> statements = new ArrayList<>();
        final List<Integer> lines = new ArrayList<>();
        final Map<Integer,long[]> profile = new TreeMap<>();

        Procedure( String name, String owner, String source ) {
            this.name = name;
            this.owner = owner;
            this.source = source;
        }
    }

    final StandinServer server;
    final String name;
    private final String _url;
    private final Connection _admin;
    private final Map<String,TraceEventDef> _traceEvents = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
    private final Map<String,DbEvent> _events = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
    private final Map<String,TraceSession> _sessions = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
    private final Map<String,Procedure> _procedures = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
    private final Map<String,Integer> _tableIds = new HashMap<>();
    private int _deadlocks;

    Database( StandinServer server, String name ) throws SQLException {
        this.server = server;
        this.name = name;
        _url = "jdbc:h2:mem:standin-" + server.getPort() + "-" + name
                + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";
        _admin = openH2();

        try( Statement statement = _admin.createStatement() ) {
            statement.execute( "create schema dbo" );
            statement.execute( "create schema SYS" );
            statement.execute( "create table SYS.SYSPROCEDURE( proc_name varchar(128), proc_defn varchar, creator int )" );
            statement.execute( "create table SYS.SYSOPTIONS( user_name varchar(128), [option] varchar(128), setting varchar )" );
            statement.execute( "create table SYS.SYSUSER( user_id int identity primary key, user_name varchar(128) unique )" );

            for( String procedure : SYSTEM_PROCEDURES ) {
                statement.execute( "insert into SYS.SYSPROCEDURE values( '" + procedure + "', null, 0 )" );
            }

            for( String[] function : FUNCTIONS ) {
                statement.execute( "create alias " + function[ 0 ] + " for 'standin.server.Functions." + function[ 1 ] + "'" );
            }

            // A table's owner is its schema, which is a user too
            statement.execute( "insert into SYS.SYSUSER( user_name ) values( 'SYS' ), ( 'PUBLIC' ), ( 'dbo' )" );
            statement.execute( "create view SYS.SYSTAB as select standin_table_id( T.TABLE_SCHEMA, T.TABLE_NAME ) table_id, T.TABLE_NAME table_name, "
                    + "U.user_id creator from INFORMATION_SCHEMA.TABLES T join SYS.SYSUSER U on U.user_name = T.TABLE_SCHEMA" );
            statement.execute( "set default_lock_timeout " + LOCK_TIMEOUT );
        }
    }

    Connection openH2() throws SQLException {
        return DriverManager.getConnection( _url, "sa", "" );
    }

    void shutdown() {
        synchronized( this ) {
            for( TraceSession session : _sessions.values() ) {
                session.stop();
            }
        }

        try( Statement statement = _admin.createStatement() ) {
            // H2 waits twice the lock timeout for idle sessions to close before it closes them.
            statement.execute( "set default_lock_timeout 0" );
            statement.execute( "shutdown immediately" );
        } catch( SQLException ex ) {
            // Gone already
        }
    }

    static SQLException error( int sqlcode, String message ) {
        return new SQLException( message, "HY000", sqlcode );
    }

    //------------------------------------------------------------------------------------------
    // Options
    //------------------------------------------------------------------------------------------

    synchronized void setOption( String user, String option, String value ) throws SQLException {
        try( PreparedStatement delete = _admin.prepareStatement( "delete from SYS.SYSOPTIONS where user_name=? and [option]=?" );
             PreparedStatement insert = _admin.prepareStatement( "insert into SYS.SYSOPTIONS values( ?, ?, ? )" ) ) {
            delete.setString( 1, user );
            delete.setString( 2, option );
            delete.execute();
            insert.setString( 1, user );
            insert.setString( 2, option );
            insert.setString( 3, value );
            insert.execute();
        }
    }

    /** The user's setting of the option, or null. */
    private String option( String user, String option ) {
        try( PreparedStatement select = _admin.prepareStatement( "select setting from SYS.SYSOPTIONS where user_name=? and [option]=?" ) ) {
            select.setString( 1, user );
            select.setString( 2, option );

            try( ResultSet rs = select.executeQuery() ) {
                return rs.next() ? rs.getString( 1 ) : null;
            }
        } catch( SQLException ex ) {
            return null;
        }
    }

    /** The id of a table, given out on first sight; SYS.SYSTAB lists it. */
    int tableId( String schema, String table ) {
        synchronized( _tableIds ) {
            return _tableIds.computeIfAbsent( schema + "." + table, key -> _tableIds.size() + 1 );
        }
    }

    //------------------------------------------------------------------------------------------
    // Trace events and sessions
    //------------------------------------------------------------------------------------------

    /** Declares a trace event from its field list, such as "a int, b long varchar". */
    synchronized void createTraceEvent( String eventName, String fieldList, boolean replace ) throws SQLException {
        if( _traceEvents.containsKey( eventName ) && !replace ) {
            throw error( -1632, "Trace event '" + eventName + "' already exists" );
        }

        TraceEventDef event = new TraceEventDef( eventName );

        for( String field : splitList( fieldList ) ) {
            String[] words = field.trim().split( "\\s+", 2 );
            String type = words.length > 1 ? words[ 1 ].toLowerCase( Locale.ROOT ) : "";
            event.fields.add( words[ 0 ].replaceAll( "^[\"\\[]|[\"\\]]$", "" ) );
            event.kinds.add( type.startsWith( "unsigned" ) ? 'U' : type.matches( "(int|integer|bigint|smallint|tinyint|bit)\\b.*" ) ? 'I' : 'S' );
        }

        _traceEvents.put( eventName, event );
    }

    synchronized void dropTraceEvent( String eventName, boolean ifExists ) throws SQLException {
        if( _traceEvents.remove( eventName ) == null && !ifExists ) {
            throw error( -1633, "Trace event '" + eventName + "' not found" );
        }
    }

    /**
     * Writes a record of a declared trace event with the values in field order; the sessions that
     * log it and are started write it to their files.
     */
    synchronized void notify( String eventName, List<Object> values ) throws SQLException {
        TraceEventDef event = _traceEvents.get( eventName );

        if( event == null ) {
            throw error( -1633, "Trace event '" + eventName + "' not found" );
        }

        LinkedHashMap<String,Object> fields = new LinkedHashMap<>();

        for( int i = 0; i < event.fields.size(); ++i ) {
            Object value = i < values.size() ? values.get( i ) : null;

            if( value != null && event.kinds.get( i ) != 'S' ) {
                BigInteger number = new BigInteger( value.toString().trim() );
                value = event.kinds.get( i ) == 'U' ? (Object)number : (Object)number.longValue();
            }

            fields.put( event.fields.get( i ), value == null ? null : event.kinds.get( i ) == 'S' ? value.toString() : value );
        }

        write( event.name, fields );
    }

    /** Writes a system event record with the given field names and values. */
    void trace( String eventName, Object... nameValues ) {
        LinkedHashMap<String,Object> fields = new LinkedHashMap<>();

        for( int i = 0; i < nameValues.length; i += 2 ) {
            fields.put( (String)nameValues[ i ], nameValues[ i + 1 ] );
        }

        write( eventName, fields );
    }

    private synchronized void write( String eventName, Map<String,Object> fields ) {
        long now = System.currentTimeMillis();

        for( TraceSession session : _sessions.values() ) {
            session.write( eventName, now, fields );
        }
    }

    /**
     * True when a session is started and the connection is not one of the profiler's own, those
     * in dbo.SQLAProfiler_connIDs: its events are traced.
     */
    synchronized boolean traces( int connection ) {
        boolean started = false;

        for( TraceSession session : _sessions.values() ) {
            started |= session.isStarted();
        }

        if( !started ) {
            return false;
        }

        try( PreparedStatement select = _admin.prepareStatement( "select count(*) from dbo.SQLAProfiler_connIDs where conn_id=?" ) ) {
            select.setInt( 1, connection );

            try( ResultSet rs = select.executeQuery() ) {
                return rs.next() && rs.getInt( 1 ) == 0;
            }
        } catch( SQLException ex ) {
            return true;
        }
    }

    private static final Pattern ADD_EVENT = Pattern.compile( "(?i)add trace event (\\w+)" );
    private static final Pattern FILE_TARGET = Pattern.compile( "(?i)add target file ?\\( ?set (.*)\\)$" );

    /**
     * Creates a session from "add trace event A, add trace event B add target file( set k=v, ... )".
     */
    synchronized void createSession( String sessionName, String definition, boolean replace ) throws SQLException {
        if( _sessions.containsKey( sessionName ) ) {
            if( !replace ) {
                throw error( -1634, "Trace event session '" + sessionName + "' already exists" );
            }
            dropSession( sessionName, true );
        }

        TraceSession session = new TraceSession( sessionName, server );
        Matcher matcher = ADD_EVENT.matcher( definition );

        while( matcher.find() ) {
            String eventName = matcher.group( 1 );

            if( !eventName.toUpperCase( Locale.ROOT ).startsWith( "SYS_" ) && !_traceEvents.containsKey( eventName ) ) {
                throw error( -1633, "Trace event '" + eventName + "' not found" );
            }
            session.events.add( eventName );
        }

        matcher = FILE_TARGET.matcher( definition );

        if( matcher.find() ) {
            for( String option : splitList( matcher.group( 1 ) ) ) {
                String[] nameValue = option.split( "=", 2 );
                String value = nameValue.length > 1 ? nameValue[ 1 ].trim() : "";
                session.targetOptions.put( nameValue[ 0 ].trim().toLowerCase( Locale.ROOT ), value.startsWith( "'" ) ? SqlText.literal( value ) : value );
            }
        }

        _sessions.put( sessionName, session );
    }

    synchronized void alterSession( String sessionName, boolean start ) throws SQLException {
        TraceSession session = _sessions.get( sessionName );

        if( session == null ) {
            throw error( -1635, "Trace event session '" + sessionName + "' not found" );
        }

        if( start ) {
            session.start();
        } else {
            session.stop();
        }
    }

    synchronized void dropSession( String sessionName, boolean ifExists ) throws SQLException {
        TraceSession session = _sessions.remove( sessionName );

        if( session != null ) {
            session.stop();
        } else if( !ifExists ) {
            throw error( -1635, "Trace event session '" + sessionName + "' not found" );
        }
    }

    synchronized List<Object[]> traceEventRows() {
        List<Object[]> rows = new ArrayList<>();

        for( TraceEventDef event : _traceEvents.values() ) {
            rows.add( new Object[] { event.name, event.severity, 0 } );
        }

        return rows;
    }

    synchronized List<Object[]> sessionRows( String sessionName ) {
        List<Object[]> rows = new ArrayList<>();

        for( TraceSession session : _sessions.values() ) {
            if( sessionName == null || session.name.equalsIgnoreCase( sessionName ) ) {
                rows.add( new Object[] { session.name, session.isStarted() ? 1 : 0 } );
            }
        }

        return rows;
    }

    synchronized List<Object[]> sessionEventRows( String sessionName ) {
        List<Object[]> rows = new ArrayList<>();
        TraceSession session = _sessions.get( sessionName );

        if( session != null ) {
            for( String eventName : session.events ) {
                rows.add( new Object[] { session.name, eventName } );
            }
        }

        return rows;
    }

    synchronized List<Object[]> targetOptionRows( String sessionName ) {
        List<Object[]> rows = new ArrayList<>();
        TraceSession session = _sessions.get( sessionName );

        if( session != null ) {
            for( Map.Entry<String,String> option : session.targetOptions.entrySet() ) {
                rows.add( new Object[] { session.name, "file", option.getKey(), option.getValue() } );
            }
        }

        return rows;
    }

    /** Stops the session, deletes the given files and starts it again. */
    void restartSessionWithout( String sessionName, List<File> files ) throws SQLException {
        alterSession( sessionName, false );

        for( File file : files ) {
            file.delete();
        }

        alterSession( sessionName, true );
    }

    //------------------------------------------------------------------------------------------
    // Database events: kept with their text; what the profiler's handlers do is done natively
    //------------------------------------------------------------------------------------------

    private static final Pattern EVERY = Pattern.compile( "(?i)every (\\d+) (second|minute|hour)" );

    synchronized void createEvent( String owner, String eventName, String type, String source ) throws SQLException {
        if( _events.containsKey( eventName ) ) {
            throw error( -110, "Event '" + eventName + "' already exists" );
        }

        DbEvent event = new DbEvent( eventName, owner == null ? "dbo" : owner, type.toLowerCase( Locale.ROOT ), source );
        Matcher every = EVERY.matcher( source );

        if( every.find() ) {
            String unit = every.group( 2 ).toLowerCase( Locale.ROOT );
            event.intervalMs = Long.parseLong( every.group( 1 ) ) * ( unit.equals( "second" ) ? 1000 : unit.equals( "minute" ) ? 60000 : 3600000 );
            event.nextRun = System.currentTimeMillis() + event.intervalMs;
        }

        _events.put( eventName, event );
    }

    synchronized void dropEvent( String eventName, boolean ifExists ) throws SQLException {
        if( _events.remove( eventName ) == null && !ifExists ) {
            throw error( -854, "Event '" + eventName + "' not found" );
        }
    }

    synchronized void alterEvent( String eventName, boolean enable ) throws SQLException {
        DbEvent event = _events.get( eventName );

        if( event == null ) {
            throw error( -854, "Event '" + eventName + "' not found" );
        }

        event.enabled = enable;
    }

    /** Fires the event for the connection, as trigger event does. */
    synchronized void triggerEvent( String eventName, ClientSession connection ) throws SQLException {
        DbEvent event = _events.get( eventName );

        if( event == null ) {
            throw error( -854, "Event '" + eventName + "' not found" );
        }

        handle( event, connection );
    }

    /** Fires the enabled connect events for a new connection. */
    synchronized void connected( ClientSession connection ) throws SQLException {
        // Every user who has connected has a user id in the catalog.
        try( PreparedStatement merge = _admin.prepareStatement( "merge into SYS.SYSUSER( user_name ) key( user_name ) values( ? )" ) ) {
            merge.setString( 1, connection.user );
            merge.execute();
        }

        for( DbEvent event : _events.values() ) {
            if( event.enabled && event.type.equals( "connect" ) ) {
                handle( event, connection );
            }
        }
    }

    /** Fires the scheduled events that are due. */
    synchronized void tick() {
        long now = System.currentTimeMillis();

        for( DbEvent event : _events.values() ) {
            if( event.enabled && event.intervalMs > 0 && now >= event.nextRun ) {
                event.nextRun = now + event.intervalMs;
                handle( event, null );
            }
        }
    }

    /**
     * Follows H2's lock waits (H2 tells which session blocks which): a connection that starts to
     * wait for another's lock gets a ConnectionBlock record with the table both hold a lock on, and
     * one that goes on a ConnectionUnBlock record.
     */
    synchronized void watchLocks() {
        if( server.activeRequests.get() == 0 ) {
            return;
        }

        Map<Integer,Integer> waits = new HashMap<>();

        try( Statement statement = _admin.createStatement();
             ResultSet rs = statement.executeQuery( "select SESSION_ID, BLOCKER_ID from INFORMATION_SCHEMA.SESSIONS where BLOCKER_ID is not null" ) ) {
            while( rs.next() ) {
                waits.put( rs.getInt( 1 ), rs.getInt( 2 ) );
            }
        } catch( SQLException ex ) {
            return;
        }

        List<ClientSession> connections = server.sessions( this );

        for( ClientSession connection : connections ) {
            ClientSession owner = null;

            for( ClientSession other : connections ) {
                if( waits.get( connection.h2Session ) != null && waits.get( connection.h2Session ) == other.h2Session ) {
                    owner = other;
                }
            }

            if( owner == null ) {
                unblocked( connection );
            } else if( owner != connection.blockedOn ) {
                unblocked( connection );
                connection.blockedOn = connection.waitedFor = owner;
                connection.blockedTable = lockedTable( connection, owner );
                connection.trace( "SYS_RLL_ConnectionBlock", "blocked_on_conn", owner.number, "lock_type", (long)'T',
                        "lock_table_id", connection.blockedTable, "lock_row_id", -1L );
            }
        }
    }

    /** The id of a table that both connections hold a lock on, or -1. */
    private int lockedTable( ClientSession connection, ClientSession owner ) {
        try( PreparedStatement select = _admin.prepareStatement( "select TABLE_SCHEMA, TABLE_NAME from INFORMATION_SCHEMA.LOCKS where SESSION_ID=? "
                + "intersect select TABLE_SCHEMA, TABLE_NAME from INFORMATION_SCHEMA.LOCKS where SESSION_ID=?" ) ) {
            select.setInt( 1, connection.h2Session );
            select.setInt( 2, owner.h2Session );

            try( ResultSet rs = select.executeQuery() ) {
                return rs.next() ? tableId( rs.getString( 1 ), rs.getString( 2 ) ) : -1;
            }
        } catch( SQLException ex ) {
            return -1;
        }
    }

    /** Writes ConnectionUnBlock for a connection that waited for a lock. */
    synchronized void unblocked( ClientSession connection ) {
        if( connection.blockedOn != null ) {
            connection.blockedOn = null;
            connection.trace( "SYS_RLL_ConnectionUnBlock" );
        }
    }

    /**
     * H2 broke a deadlock by failing the victim's statement: with log_deadlocks on, the deadlock
     * events fire.
     */
    synchronized void deadlock( ClientSession victim ) {
        if( "On".equalsIgnoreCase( option( "PUBLIC", "log_deadlocks" ) ) ) {
            for( DbEvent event : _events.values() ) {
                if( event.enabled && event.type.equals( "deadlock" ) ) {
                    handle( event, victim );
                }
            }
        }
    }

    /**
     * Does what the profiler's handler of the event does. Other handlers are not run.
     */
    private void handle( DbEvent event, ClientSession connection ) {
        try {
            if( event.name.equalsIgnoreCase( "SQLAProfiler_ConnectionOptions" ) && connection != null ) {
                connectionOptions( event, connection );
            } else if( event.name.equalsIgnoreCase( "SQLAProfiler_BasicStats" ) ) {
                basicStats( event );
            } else if( event.name.equalsIgnoreCase( "SQLAProfiler_DeadlockInfo" ) && connection != null ) {
                deadlockInfo( connection );
            }
        } catch( SQLException ex ) {
            if( ex.getErrorCode() == -1633 ) {
                event.enabled = false;
            }
        }
    }

    private static final Pattern PROPERTY_NAMES = Pattern.compile( "(?i)PropName in \\(([^)]*)\\)" );

    /**
     * The connection's properties named in the handler's PropName list, ordered by name, then its
     * database; and its lock and statement state.
     */
    private void connectionOptions( DbEvent event, ClientSession connection ) throws SQLException {
        TreeMap<String,String> properties = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
        Matcher matcher = PROPERTY_NAMES.matcher( event.source );

        if( matcher.find() ) {
            for( Object propertyName : SqlText.values( matcher.group( 1 ) ) ) {
                String value = connection.connectionProperty( (String)propertyName );

                if( value != null ) {
                    properties.put( (String)propertyName, value );
                }
            }
        }

        StringBuilder parms = new StringBuilder();

        for( Map.Entry<String,String> property : properties.entrySet() ) {
            parms.append( parms.length() == 0 ? "" : "," ).append( property.getKey() ).append( ',' ).append( escape( property.getValue() ) );
        }

        parms.append( ",Database," ).append( escape( name ) );

        String sql = connection.currentSql;
        ClientSession owner = connection.blockedOn;
        String statementInfo = "BlockedOn," + ( owner == null ? "0,LockRowID,0,LockObjectType,"
                : owner.number + ",LockRowID,-1,LockObjectType,TABLE,TableID," + connection.blockedTable ) + ",SQL," + escape( sql == null ? "" : sql );

        List<Object> values = new ArrayList<>();
        values.add( connection.number );
        values.add( parms.toString() );
        values.add( statementInfo );
        notify( "SQLAProfiler_ConnectionOptions", values );
    }

    /**
     * A SQLAProfiler_DeadlockInfo record for each connection in the deadlock: the victim, the
     * connections it waited for in turn and, if its own wait was not seen, the one that waited for
     * it. A connection whose wait was not seen waits for the next one round the cycle. The row is
     * not known (record_id -1).
     */
    private void deadlockInfo( ClientSession victim ) throws SQLException {
        List<ClientSession> members = new ArrayList<>();

        for( ClientSession member = victim; member != null && !members.contains( member ); member = member.waitedFor ) {
            members.add( member );
        }

        for( ClientSession other : server.sessions( this ) ) {
            if( members.size() == 1 && other.waitedFor == victim ) {
                members.add( other );
            }
        }

        String snapshotAt = new Timestamp( System.currentTimeMillis() ).toString();
        ++_deadlocks;

        for( int i = 0; i < members.size(); ++i ) {
            ClientSession member = members.get( i );
            ClientSession owner = member.waitedFor != null ? member.waitedFor : members.get( ( i + 1 ) % members.size() );
            int table = Math.max( 0, member.blockedTable );
            notify( "SQLAProfiler_DeadlockInfo", Arrays.asList( _deadlocks, snapshotAt, member.number, member.user, member.lastStatement,
                    table, -1, owner.number, member == victim ? 1 : 0, table ) );
        }
    }

    private static String escape( String value ) {
        return value.replace( "\\", "\\\\" ).replace( ",", "\\," );
    }

    /**
     * CPU use in percent of all processors, disk and network traffic in MB/s and the active
     * requests since the last firing; nothing on the first firing.
     */
    private void basicStats( DbEvent event ) throws SQLException {
        long[] sample = { System.currentTimeMillis(), StandinServer.processCpuTime(), server.diskBytes.get(),
            server.bytesSent.get() + server.bytesReceived.get() };
        long[] last = event.lastSample;
        event.lastSample = sample;

        if( last == null ) {
            return;
        }

        long interval = Math.max( 1, sample[ 0 ] - last[ 0 ] );
        List<Object> values = new ArrayList<>();
        values.add( Math.min( 100, ( sample[ 1 ] - last[ 1 ] ) / 10000 / interval / Runtime.getRuntime().availableProcessors() ) );
        values.add( ( sample[ 2 ] - last[ 2 ] ) * 1000 / ( interval * 1048576 ) );
        values.add( ( sample[ 3 ] - last[ 3 ] ) * 1000 / ( interval * 1048576 ) );
        values.add( server.activeRequests.get() );
        notify( "SQLAProfiler_BasicStats", values );
    }

    //------------------------------------------------------------------------------------------
    // Procedures and their profile
    //------------------------------------------------------------------------------------------

    private static final Pattern BODY = Pattern.compile( "(?i)\\bbegin\\b(.*)\\bend$", Pattern.DOTALL );

    /**
     * Keeps a procedure from the text of its create procedure statement: the parameter list and
     * each statement of the begin ... end body with the line it starts on (line 1 is the first of
     * the text).
     */
    synchronized void createProcedure( String procedureName, String owner, String parameterList, String source, boolean replace ) throws SQLException {
        if( _procedures.containsKey( procedureName ) && !replace ) {
            throw error( -110, "Procedure '" + procedureName + "' already exists" );
        }

        Procedure procedure = new Procedure( procedureName, owner, source );

        for( String parameter : splitList( parameterList ) ) {
            String[] words = parameter.split( "\\s+" );
            procedure.parameters.add( words[ words[ 0 ].matches( "(?i)in|out|inout" ) ? 1 : 0 ] );
        }

        Matcher body = BODY.matcher( source );

        if( body.find() ) {
            int at = body.start( 1 );

            for( String statement : SqlText.split( body.group( 1 ) ) ) {
                at = source.indexOf( statement, at );
                procedure.statements.add( statement );
                procedure.lines.add( source.substring( 0, at ).split( "\n", -1 ).length );
                at += statement.length();
            }
        }

        _procedures.put( procedureName, procedure );
    }

    synchronized boolean dropProcedure( String procedureName ) {
        return _procedures.remove( procedureName ) != null;
    }

    synchronized Procedure procedure( String procedureName ) {
        return _procedures.get( procedureName );
    }

    /**
     * With ProcedureProfiling on, counts an execution of the procedure (line 0) or of one of its
     * lines and its time.
     */
    synchronized void profile( Procedure procedure, int line, long nanos ) {
        if( "On".equalsIgnoreCase( server.options.get( "ProcedureProfiling" ) ) ) {
            long[] counts = procedure.profile.computeIfAbsent( line, key -> new long[ 2 ] );
            ++counts[ 0 ];
            counts[ 1 ] += nanos;
        }
    }

    synchronized void resetProfile() {
        for( Procedure procedure : _procedures.values() ) {
            procedure.profile.clear();
        }
    }

    /**
     * The profile of the procedures that ran: for each, its name, owner, executions, milliseconds
     * and source; or with lines, for each line its name, owner, line, executions, milliseconds and
     * percentage of the procedure's time.
     */
    synchronized List<Object[]> profileRows( boolean lines ) {
        List<Object[]> rows = new ArrayList<>();

        for( Procedure procedure : _procedures.values() ) {
            long[] total = procedure.profile.get( 0 );

            for( Map.Entry<Integer,long[]> line : procedure.profile.entrySet() ) {
                long[] counts = line.getValue();

                if( line.getKey() == 0 && !lines ) {
                    rows.add( new Object[] { procedure.name, procedure.owner, counts[ 0 ], counts[ 1 ] / 1000000, procedure.source } );
                } else if( line.getKey() != 0 && lines ) {
                    rows.add( new Object[] { procedure.name, procedure.owner, line.getKey(), counts[ 0 ], counts[ 1 ] / 1000000,
                        total == null || total[ 1 ] == 0 ? 0.0 : 100.0 * counts[ 1 ] / total[ 1 ] } );
                }
            }
        }

        return rows;
    }

    /** Splits a comma list at the commas outside parentheses and literals. */
    static List<String> splitList( String list ) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        int depth = 0;

        for( String token : SqlText.tokens( list ) ) {
            if( token.equals( "," ) && depth == 0 ) {
                parts.add( part.toString().trim() );
                part.setLength( 0 );
                continue;
            }

            depth += token.equals( "(" ) ? 1 : token.equals( ")" ) ? -1 : 0;
            part.append( token );
        }

        if( part.toString().trim().length() > 0 ) {
            parts.add( part.toString().trim() );
        }

        return parts;
    }
}
