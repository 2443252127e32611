// Stand-in for one client connection of the database server: reads the driver's requests, runs
// the server's own statements natively and hands plain SQL to its H2 session.
package standin.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import standin.Wire;

final class ClientSession implements Runnable {
    /** The connection whose request this thread runs, for the H2 functions. */
    static final ThreadLocal<ClientSession> CURRENT = new ThreadLocal<>();

    final StandinServer server;
    int number;
    Database database;
    String user;
    /** The statement being run, or null. */
    volatile String currentSql;
    /** The last statement that was run, for a deadlock's report. */
    volatile String lastStatement;
    /** This connection's H2 session, as INFORMATION_SCHEMA.SESSIONS numbers it. */
    int h2Session;
    /**
     * Set by Database.watchLocks: the connection whose lock this one waits for, or null; the last
     * one it waited for during the current request; and the id of the table of that lock.
     */
    volatile ClientSession blockedOn, waitedFor;
    volatile int blockedTable;

    private final Socket _socket;
    private String _name, _appInfo;
    private Connection _h2;
    private final Map<String,String> _options = Collections.synchronizedMap( new TreeMap<>( String.CASE_INSENSITIVE_ORDER ) );
    private final Map<Integer,String> _prepared = new HashMap<>();
    private int _nextHandle = 1, _nextCursor = 1;
    /** True while the current request's events are traced. */
    private volatile boolean _traced;
    private final Map<String,String> _temporaryProcedures = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );

    ClientSession( StandinServer server, Socket socket ) {
        this.server = server;
        _socket = socket;
    }

    void kill() {
        try {
            _socket.close();
        } catch( IOException ex ) {
            // Ignore
        }
    }

    @Override
    public void run() {
        CURRENT.set( this );

        try {
            DataInputStream in = new DataInputStream( new BufferedInputStream( new FilterInputStream( _socket.getInputStream() ) {
                @Override
                public int read( byte[] b, int off, int len ) throws IOException {
                    int n = super.read( b, off, len );
                    server.bytesReceived.addAndGet( Math.max( n, 0 ) );
                    return n;
                }
            } ) );
            DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FilterOutputStream( _socket.getOutputStream() ) {
                @Override
                public void write( byte[] b, int off, int len ) throws IOException {
                    out.write( b, off, len );
                    server.bytesSent.addAndGet( len );
                }
            } ) );

            for( boolean open = true; open; ) {
                byte operation = in.readByte();
                Object reply;

                try {
                    try {
                        reply = request( operation, in );
                        open = operation != Wire.CLOSE;
                    } catch( RuntimeException ex ) {
                        throw Database.error( -300, "Run time SQL error: " + ex );
                    }
                } catch( SQLException ex ) {
                    out.writeByte( Wire.ERROR );
                    out.writeInt( ex.getErrorCode() );
                    Wire.writeString( out, ex.getSQLState() );
                    Wire.writeString( out, ex.getMessage() );
                    out.flush();
                    continue;
                }

                out.writeByte( Wire.OK );

                if( reply instanceof Integer ) {
                    out.writeInt( (Integer)reply );
                } else if( reply instanceof Wire.Result ) {
                    Wire.writeResult( out, (Wire.Result)reply );
                }

                out.flush();
            }
        } catch( IOException ex ) {
            // The client went away
        } finally {
            disconnect();
        }
    }

    private Object request( byte operation, DataInputStream in ) throws IOException, SQLException {
        _traced = _h2 != null && database.traces( number );

        switch( operation ) {
            case Wire.CONNECT:
                String databaseName = Wire.readString( in );
                Map<String,String> properties = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );

                for( int n = in.readInt(); n > 0; --n ) {
                    properties.put( Wire.readString( in ), Wire.readString( in ) );
                }

                connect( databaseName, properties );
                return number;
            case Wire.EXECUTE:
                String sql = Wire.readString( in );
                return run( sql, 0, readValues( in ) );
            case Wire.PREPARE:
                String text = Wire.readString( in );
                _prepared.put( _nextHandle, text );
                trace( "SYS_RLL_ReqPrepare", "sql_string", hostVariables( text ) );
                trace( "SYS_RLL_ResPrepare", "stmt_handle", _nextHandle );
                return _nextHandle++;
            case Wire.EXECUTE_PREPARED:
                int handle = in.readInt();
                List<Object> values = readValues( in );

                if( !_prepared.containsKey( handle ) ) {
                    throw Database.error( -180, "Statement " + handle + " is not prepared" );
                }
                return run( _prepared.get( handle ), handle, values );
            case Wire.DROP:
                int dropped = in.readInt();
                trace( "SYS_RLL_ReqStatementDrop", "stmt_handle", dropped );
                _prepared.remove( dropped );
                trace( "SYS_RLL_ResStatementDrop" );
                return null;
            case Wire.AUTOCOMMIT:
                boolean on = in.readBoolean();
                h2().setAutoCommit( on );
                return null;
            case Wire.COMMIT:
                trace( "SYS_RLL_ReqCommit" );
                h2().commit();
                trace( "SYS_RLL_ResCommit" );
                return null;
            case Wire.ROLLBACK:
                trace( "SYS_RLL_ReqRollback" );
                h2().rollback();
                trace( "SYS_RLL_ResRollback" );
                return null;
            case Wire.CLOSE:
                return null;
            default:
                throw new IOException( "Unknown request " + operation );
        }
    }

    private static List<Object> readValues( DataInputStream in ) throws IOException {
        List<Object> values = new ArrayList<>();

        for( int n = in.readInt(); n > 0; --n ) {
            values.add( Wire.readValue( in ) );
        }

        return values;
    }

    private Connection h2() throws SQLException {
        if( _h2 == null ) {
            throw Database.error( -101, "Not connected to a database" );
        }
        return _h2;
    }

    private void connect( String databaseName, Map<String,String> properties ) throws SQLException {
        user = properties.get( "user" );

        // In this stub only the user is checked, for being present and not empty; the password is
        // never read, so any password connects.
        if( user == null || user.isEmpty() || _h2 != null ) {
            throw Database.error( -103, "Invalid user ID or password" );
        }

        if( databaseName == null || databaseName.isEmpty() ) {
            throw Database.error( -83, "Specified database not found" );
        }

        _name = properties.getOrDefault( "ConnectionName", properties.get( "CON" ) );
        _appInfo = properties.get( "AppInfo" );
        database = server.database( databaseName );
        _h2 = database.openH2();
        h2Session = ((Number)executeOnH2( "select session_id()", new ArrayList<>() ).rows.get( 0 )[ 0 ]).intValue();
        number = server.register( this );

        database.trace( "SYS_RLL_ReqConnect", "conn_id", number );
        database.trace( "SYS_RLL_Connect", "conn_id", number, "user", user, "dbn", database.name );
        database.trace( "SYS_RLL_ResConnect", "conn_id", number );
        database.connected( this );
    }

    private void disconnect() {
        if( _h2 != null ) {
            server.unregister( this );
            database.trace( "SYS_RLL_Disconnect", "conn_id", number, "user", user, "db", database.name );

            try {
                _h2.rollback();
                _h2.close();
            } catch( SQLException ex ) {
                // Ignore
            }
            _h2 = null;
        }

        kill();
    }

    /** The connection properties of connection_property with their descriptions. */
    static final String[][] PROPERTIES = { { "Number", "ID number of the connection" }, { "UserID", "User ID of the connection" },
        { "Name", "Name of the connection" }, { "AppInfo", "Information about the client application" } };

    /** The value of connection_property(name) for this connection, or null. */
    String connectionProperty( String propertyName ) {
        switch( propertyName.toLowerCase() ) {
            case "number":
                return Integer.toString( number );
            case "userid":
                return user;
            case "name":
                return _name;
            case "appinfo":
                return _appInfo;
            default:
                return _options.get( propertyName );
        }
    }

    /** The value of db_property(name), or null. */
    String dbProperty( String propertyName ) {
        switch( propertyName.toLowerCase() ) {
            case "procedureprofiling":
                return server.options.get( "ProcedureProfiling" );
            case "name":
                return database.name;
            default:
                return null;
        }
    }

    //------------------------------------------------------------------------------------------
    // Statements
    //------------------------------------------------------------------------------------------

    /** Writes a system event of this connection while its events are traced. */
    void trace( String eventName, Object... nameValues ) {
        if( _traced ) {
            Object[] fields = new Object[ nameValues.length + 2 ];
            fields[ 0 ] = "conn_id";
            fields[ 1 ] = number;
            System.arraycopy( nameValues, 0, fields, 2, nameValues.length );
            database.trace( eventName, fields );
        }
    }

    /** The text of a request as it is traced: its one statement, or all of it. */
    private static String text( String sql ) {
        List<String> statements = SqlText.split( sql );
        return SqlText.normalize( statements.size() == 1 ? statements.get( 0 ) : sql );
    }

    /** The text with :? for each ? parameter, as a prepare is traced. */
    private static String hostVariables( String sql ) {
        StringBuilder text = new StringBuilder();

        for( String token : SqlText.tokens( text( sql ) ) ) {
            text.append( token.equals( "?" ) ? ":?" : token );
        }

        return text.toString();
    }

    private static final Pattern QUERY = Pattern.compile( "(select|with)\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

    /**
     * Runs a request's SQL, traced as the server does: a single query as a cursor opened, fetched
     * and closed on a statement (prepared for it here unless the request executes a prepared
     * statement); any other SQL as an execution of the prepared statement or as an immediate
     * execution. A prepared statement's values follow as host variables. A failure is traced as a
     * connection error; a deadlock's victim fires the deadlock events.
     */
    private Wire.Result run( String sql, int handle, List<Object> values ) throws SQLException {
        String text = text( sql );
        boolean query = SqlText.split( sql ).size() == 1 && QUERY.matcher( text ).matches();
        int statement = handle;
        int cursor = query ? _nextCursor++ : 0;

        if( query && handle == 0 ) {
            statement = _nextHandle++;
            trace( "SYS_RLL_ReqPrepare", "sql_string", text );
            trace( "SYS_RLL_ResPrepare", "stmt_handle", statement );
        }

        String request = query ? "CursorOpen" : handle != 0 ? "StatementExecute" : "ExecuteImmediate";

        if( query ) {
            trace( "SYS_RLL_ReqCursorOpen", "stmt_handle", statement );
        } else if( handle != 0 ) {
            trace( "SYS_RLL_ReqStatementExecute", "handle", handle );
        } else {
            trace( "SYS_RLL_ReqExecuteImmediate", "sql_string", text );
        }

        for( int i = 0; handle != 0 && i < values.size(); ++i ) {
            trace( "SYS_RLL_HostVariable", "order", i + 1, "host_variable_value", values.get( i ) == null ? null : values.get( i ).toString() );
        }

        lastStatement = text;
        waitedFor = null;
        blockedTable = -1;
        Wire.Result result = null;
        SQLException error = null;

        try {
            result = execute( sql, values );
        } catch( SQLException ex ) {
            error = ex;
        }

        if( error != null && error.getErrorCode() == -306 ) {
            database.deadlock( this );
        }

        database.unblocked( this );

        if( error != null ) {
            trace( "SYS_RLL_ConnectionError", "sqlcode", error.getErrorCode(), "message", error.getMessage() );
            trace( "SYS_RLL_Res" + request );
        } else if( query ) {
            trace( "SYS_RLL_ResCursorOpen", "cursor_handle", cursor );
            // The plan traced is H2's EXPLAIN text for the query, so it is in H2's terms.
            trace( "SYS_RLL_DBCursorPlan", "plan", _traced ? plan( sql, values ) : null );
            // The whole result was already read by execute, so in this stub one fetch is traced
            // whatever the number of rows.
            trace( "SYS_RLL_ReqCursorFetch", "cursor_handle", cursor );
            trace( "SYS_RLL_ResCursorFetch" );
            trace( "SYS_RLL_ReqCursorClose", "cursor_handle", cursor );
            trace( "SYS_RLL_ResCursorClose" );
        } else {
            trace( "SYS_RLL_Res" + request );
        }

        if( query && handle == 0 ) {
            trace( "SYS_RLL_ReqStatementDrop", "stmt_handle", statement );
            trace( "SYS_RLL_ResStatementDrop" );
        }

        if( error != null ) {
            throw error;
        }

        return result;
    }

    /** The plan H2 gives for a query, or null. */
    private String plan( String sql, List<Object> values ) {
        try {
            return (String)executeOnH2( "explain " + SqlText.toH2( SqlText.normalize( SqlText.split( sql ).get( 0 ) ) ), values ).rows.get( 0 )[ 0 ];
        } catch( SQLException | RuntimeException ex ) {
            return null;
        }
    }

    /**
     * Runs each statement of the text, handing the ? values out in order, and returns the last
     * result set, or the last result if there is none.
     */
    Wire.Result execute( String sql, List<Object> values ) throws SQLException {
        h2();
        server.activeRequests.incrementAndGet();
        currentSql = sql;

        try {
            Wire.Result last = Wire.Result.count( 0 );
            int used = 0;

            for( String statement : SqlText.split( sql ) ) {
                int count = SqlText.countParameters( statement );
                Wire.Result result = executeOne( statement, values.subList( Math.min( used, values.size() ), Math.min( used + count, values.size() ) ) );
                used += count;

                if( result.columns != null || last.columns == null ) {
                    last = result;
                }
            }

            return last;
        } finally {
            currentSql = null;
            server.activeRequests.decrementAndGet();
        }
    }

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String LIT = "('(?:[^']|'')*')";
    private static final String NAME = "(?:\\[?(\\w+)\\]?\\.)?\\[?(\\w+)\\]?";

    private static final Pattern SET_TEMPORARY_OPTION = Pattern.compile( "set temporary option (\\w+) ?= ?" + LIT, FLAGS );
    private static final Pattern SET_OPTION = Pattern.compile( "set option (?:(\\w+)\\.)?(\\w+) ?= ?" + LIT, FLAGS );
    private static final Pattern SERVER_OPTION = Pattern.compile( "call sa_server_option ?\\( ?" + LIT + " ?, ?" + LIT + " ?\\)", FLAGS );
    private static final Pattern CREATE_SESSION = Pattern.compile( "create (or replace )?(?:temporary )?trace event session (\\w+) (.*)", FLAGS );
    private static final Pattern CREATE_TRACE_EVENT = Pattern.compile( "create (or replace )?(?:temporary )?trace event (\\w+) ?\\((.*)\\)", FLAGS );
    private static final Pattern ALTER_SESSION = Pattern.compile( "alter trace event session (\\w+) state ?= ?(\\w+)", FLAGS );
    private static final Pattern DROP_SESSION = Pattern.compile( "drop trace event session (if exists )?(\\w+)(?: unconditionally)?", FLAGS );
    private static final Pattern DROP_TRACE_EVENT = Pattern.compile( "drop trace event (if exists )?(\\w+)", FLAGS );
    private static final Pattern NOTIFY = Pattern.compile( "notify trace event (\\w+) ?(?:\\((.*)\\))?", FLAGS );
    private static final Pattern CREATE_EVENT = Pattern.compile( "create (?:or replace )?event " + NAME + " (?:type (\\w+)|(schedule)).*\\bhandler\\b.*", FLAGS );
    private static final Pattern DROP_EVENT = Pattern.compile( "drop event (if exists )?" + NAME, FLAGS );
    private static final Pattern ALTER_EVENT = Pattern.compile( "alter event " + NAME + " (enable|disable)", FLAGS );
    private static final Pattern IF_DROP_EVENT = Pattern.compile( "if\\b.*\\bdrop event " + NAME + " ?;.*\\bend if", FLAGS );
    private static final Pattern TRIGGER_EVENT = Pattern.compile( "trigger event " + NAME + " ?\\( ?\"ConnectionID\" ?= ?(\\d+) ?\\)", FLAGS );
    private static final Pattern TRIGGER_FOR_ALL = Pattern.compile(
            "begin .*\\bsa_conn_list\\b.*\\bif ?\\( ?@id ?<> ?(\\d+) ?\\) then trigger event " + NAME + " ?\\( ?\"ConnectionID\" ?= ?@id ?\\).*\\bend", FLAGS );
    private static final Pattern FILE_CALL = Pattern.compile( "call (sp_create_directory|sp_delete_directory|sp_delete_file) ?\\( ?" + LIT + " ?\\)", FLAGS );
    private static final Pattern READ_FILE_GZIP = Pattern.compile( "select compress ?\\( ?xp_read_file ?\\( ?(\\?|" + LIT + ") ?\\) ?, ?'gzip' ?\\)", FLAGS );
    private static final Pattern READ_FILE = Pattern.compile( "call xp_read_file ?\\( ?(\\?|" + LIT + "|\\w+) ?(?:, ?\\d+ ?)?\\)", FLAGS );
    private static final Pattern LIST_ETD_FILES = Pattern.compile(
            "begin declare currentETDFile .*?\\bsp_list_directory ?\\( ?" + LIT + " ?, ?1 ?\\).*\\bFileNumber ?>= ?\\? ORDER BY FileNumber ?;? ?end", FLAGS );
    private static final Pattern DELETE_FILES = Pattern.compile(
            "begin declare (\\w+) long nvarchar ?; ?declare \\w+ cursor for (select .*?) ?; ?alter trace event session (\\w+) STATE ?= ?STOP ?;.*\\bcall sp_delete_file ?\\( ?\\1 ?\\).*\\bend", FLAGS );
    private static final Pattern CREATE_GLOBAL_TABLE = Pattern.compile(
            "create (or replace )?global temporary table (\\S+) ?(\\(.*\\))(?: on commit \\w+ rows| not transactional)?(?: share by all)?", FLAGS );
    private static final Pattern CREATE_PROCEDURE = Pattern.compile( "create (?:or replace )?temporary procedure " + NAME + "\\b.*", FLAGS );
    private static final Pattern CREATE_USER_PROCEDURE = Pattern.compile( "create (or replace )?procedure " + NAME + " ?\\((.*?)\\) ?begin\\b.*", FLAGS );
    private static final Pattern DROP_PROCEDURE = Pattern.compile( "drop procedure (if exists )?" + NAME, FLAGS );
    private static final Pattern CALL = Pattern.compile( "call " + NAME + " ?\\((.*)\\)", FLAGS );
    private static final Pattern MESSAGE = Pattern.compile( "message (.+?)(?: type (\\w+))?(?: to \\w+)?", FLAGS );
    private static final Pattern CHECKPOINT = Pattern.compile( "checkpoint", FLAGS );
    private static final Pattern BLOCK = Pattern.compile( "begin (?!declare\\b)(.*)\\bend", FLAGS );

    /**
     * Runs one statement: the server's own statements here, any other on H2.
     */
    private Wire.Result executeOne( String text, List<Object> values ) throws SQLException {
        // The server's own statements are known only in the exact shapes of these patterns, after
        // SqlText.normalize; any other wording of them falls through to H2 through SqlText.toH2.
        String statement = SqlText.normalize( text );
        Matcher m;

        if( ( m = match( SET_TEMPORARY_OPTION, statement ) ) != null ) {
            _options.put( m.group( 1 ), SqlText.literal( m.group( 2 ) ) );

            if( m.group( 1 ).equalsIgnoreCase( "blocking" ) ) {
                // With blocking off a lock conflict fails at once instead of waiting
                executeOnH2( "set lock_timeout " + ( SqlText.literal( m.group( 2 ) ).equalsIgnoreCase( "off" ) ? 0 : Database.LOCK_TIMEOUT ), values );
            }
        } else if( ( m = match( SET_OPTION, statement ) ) != null ) {
            database.setOption( m.group( 1 ) == null ? user : m.group( 1 ).toUpperCase(), m.group( 2 ), SqlText.literal( m.group( 3 ) ) );
        } else if( ( m = match( SERVER_OPTION, statement ) ) != null ) {
            String value = SqlText.literal( m.group( 2 ) );

            if( !value.equalsIgnoreCase( "RESET" ) ) {
                server.options.put( SqlText.literal( m.group( 1 ) ), value );
            } else if( SqlText.literal( m.group( 1 ) ).equalsIgnoreCase( "ProcedureProfiling" ) ) {
                database.resetProfile();
            }
        } else if( ( m = match( CREATE_SESSION, statement ) ) != null ) {
            database.createSession( m.group( 2 ), m.group( 3 ), m.group( 1 ) != null );
        } else if( ( m = match( CREATE_TRACE_EVENT, statement ) ) != null ) {
            database.createTraceEvent( m.group( 2 ), m.group( 3 ), m.group( 1 ) != null );
        } else if( ( m = match( ALTER_SESSION, statement ) ) != null ) {
            database.alterSession( m.group( 1 ), m.group( 2 ).equalsIgnoreCase( "start" ) );
        } else if( ( m = match( DROP_SESSION, statement ) ) != null ) {
            database.dropSession( m.group( 2 ), m.group( 1 ) != null );
        } else if( ( m = match( DROP_TRACE_EVENT, statement ) ) != null ) {
            database.dropTraceEvent( m.group( 2 ), m.group( 1 ) != null );
        } else if( ( m = match( NOTIFY, statement ) ) != null ) {
            database.notify( m.group( 1 ), m.group( 2 ) == null ? new ArrayList<>() : SqlText.values( m.group( 2 ) ) );
        } else if( ( m = match( CREATE_EVENT, statement ) ) != null ) {
            database.createEvent( m.group( 1 ), m.group( 2 ), m.group( 3 ) != null ? m.group( 3 ) : m.group( 4 ), statement );
        } else if( ( m = match( DROP_EVENT, statement ) ) != null ) {
            database.dropEvent( m.group( 3 ), m.group( 1 ) != null );
        } else if( ( m = match( ALTER_EVENT, statement ) ) != null ) {
            database.alterEvent( m.group( 2 ), m.group( 3 ).equalsIgnoreCase( "enable" ) );
        } else if( ( m = match( IF_DROP_EVENT, statement ) ) != null ) {
            database.dropEvent( m.group( 2 ), true );
        } else if( ( m = match( TRIGGER_EVENT, statement ) ) != null ) {
            for( ClientSession connection : server.sessions( database ) ) {
                if( connection.number == Integer.parseInt( m.group( 3 ) ) ) {
                    database.triggerEvent( m.group( 2 ), connection );
                }
            }
        } else if( ( m = match( TRIGGER_FOR_ALL, statement ) ) != null ) {
            for( ClientSession connection : server.sessions( database ) ) {
                if( connection.number != Integer.parseInt( m.group( 1 ) ) ) {
                    database.triggerEvent( m.group( 3 ), connection );
                }
            }
        } else if( ( m = match( FILE_CALL, statement ) ) != null ) {
            fileCall( m.group( 1 ).toLowerCase(), new File( SqlText.literal( m.group( 2 ) ) ) );
        } else if( ( m = match( READ_FILE_GZIP, statement ) ) != null ) {
            byte[] content = readFile( m.group( 1 ).equals( "?" ) ? values.get( 0 ) : SqlText.literal( m.group( 1 ) ) );
            Wire.Result result = Wire.Result.rows( "compress" );
            result.rows.add( new Object[] { content == null ? null : gzip( content ) } );
            return result;
        } else if( ( m = match( READ_FILE, statement ) ) != null ) {
            Wire.Result result = Wire.Result.rows( "xp_read_file" );
            result.rows.add( new Object[] { m.group( 1 ).startsWith( "'" ) ? readFile( SqlText.literal( m.group( 1 ) ) )
                    : m.group( 1 ).equals( "?" ) ? readFile( values.get( 0 ) ) : null } );
            return result;
        } else if( ( m = match( LIST_ETD_FILES, statement ) ) != null ) {
            return listEtdFiles( new File( SqlText.literal( m.group( 1 ) ) ), ((Number)values.get( 0 )).intValue() );
        } else if( ( m = match( DELETE_FILES, statement ) ) != null ) {
            List<File> files = new ArrayList<>();

            for( Object[] row : executeOne( m.group( 2 ), values ).rows ) {
                files.add( new File( (String)row[ 0 ] ) );
            }
            database.restartSessionWithout( m.group( 3 ), files );
        } else if( ( m = match( CREATE_GLOBAL_TABLE, statement ) ) != null ) {
            if( m.group( 1 ) != null ) {
                executeOne( "drop table if exists " + m.group( 2 ), values );
            }
            return executeOne( "create table " + m.group( 2 ) + m.group( 3 ), values );
        } else if( ( m = match( CREATE_PROCEDURE, statement ) ) != null ) {
            // A temporary procedure is only stored by name, its text neither parsed nor checked in
            // this stub.
            _temporaryProcedures.put( m.group( 2 ), statement );
        } else if( ( m = match( CREATE_USER_PROCEDURE, statement ) ) != null ) {
            // A stored procedure runs statement by statement through call on this connection, its
            // parameters bound as ? values, in place of the server's own procedure engine.
            database.createProcedure( m.group( 3 ), user, m.group( 4 ), text, m.group( 1 ) != null );
        } else if( ( m = match( DROP_PROCEDURE, statement ) ) != null ) {
            if( _temporaryProcedures.remove( m.group( 3 ) ) == null && !database.dropProcedure( m.group( 3 ) ) && m.group( 1 ) == null ) {
                throw Database.error( -265, "Procedure '" + m.group( 3 ) + "' not found" );
            }
        } else if( ( m = match( CALL, statement ) ) != null && _temporaryProcedures.containsKey( m.group( 2 ) ) ) {
            // The profiler's temporary procedure: what its body does is done natively
            updateProfilingTables();
        } else if( ( m = match( CALL, statement ) ) != null && database.procedure( m.group( 2 ) ) != null ) {
            return call( database.procedure( m.group( 2 ) ), m.group( 3 ), values );
        } else if( ( m = match( MESSAGE, statement ) ) != null ) {
            String message = String.valueOf( executeOnH2( "select " + SqlText.toH2( m.group( 1 ) ), values ).rows.get( 0 )[ 0 ] );
            System.out.println( message );
            database.trace( "warning".equalsIgnoreCase( m.group( 2 ) ) ? "SYS_ConsoleLog_Warning" : "SYS_ConsoleLog_Information", "message", message );
        } else if( match( CHECKPOINT, statement ) != null ) {
            trace( "SYS_Task_CheckpointBegin" );

            try {
                return executeOnH2( statement, values );
            } finally {
                trace( "SYS_Task_CheckpointEnd" );
            }
        } else if( ( m = match( BLOCK, statement ) ) != null ) {
            return execute( m.group( 1 ), values );
        } else {
            return executeOnH2( SqlText.toH2( statement ), values );
        }

        return Wire.Result.count( 0 );
    }

    /**
     * Runs a procedure's statements one by one on this connection, each parameter bound to its
     * argument (a literal, or ? for the next value), traced as StartProcedure and StopProcedure
     * and profiled. The last result set is the procedure's.
     */
    private Wire.Result call( Database.Procedure procedure, String arguments, List<Object> values ) throws SQLException {
        Map<String,Object> parameters = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
        List<String> argumentList = Database.splitList( arguments );
        Iterator<Object> value = values.iterator();

        for( int i = 0; i < procedure.parameters.size(); ++i ) {
            List<Object> argument = i < argumentList.size() ? SqlText.values( argumentList.get( i ) ) : new ArrayList<>();
            parameters.put( procedure.parameters.get( i ), i < argumentList.size() && argumentList.get( i ).equals( "?" ) ? value.next()
                    : argument.isEmpty() ? null : argument.get( 0 ) );
        }

        Wire.Result last = Wire.Result.count( 0 );
        long start = System.nanoTime();

        try {
            for( int i = 0; i < procedure.statements.size(); ++i ) {
                // The statement with ? for each parameter it names
                StringBuilder statement = new StringBuilder();
                List<Object> statementValues = new ArrayList<>();

                for( String token : SqlText.tokens( procedure.statements.get( i ) ) ) {
                    statement.append( parameters.containsKey( token ) ? "?" : token );

                    if( parameters.containsKey( token ) ) {
                        statementValues.add( parameters.get( token ) );
                    }
                }

                trace( "SYS_RLL_StartProcedure", "procedure_name", procedure.name, "line_number", procedure.lines.get( i ),
                        "sql_string", SqlText.normalize( procedure.statements.get( i ) ) );
                long statementStart = System.nanoTime();

                try {
                    Wire.Result result = executeOne( statement.toString(), statementValues );

                    if( result.columns != null || last.columns == null ) {
                        last = result;
                    }
                } finally {
                    trace( "SYS_RLL_StopProcedure" );
                    database.profile( procedure, procedure.lines.get( i ), System.nanoTime() - statementStart );
                }
            }
        } finally {
            database.profile( procedure, 0, System.nanoTime() - start );
        }

        return last;
    }

    /**
     * Does what the profiler's temporary procedure does: refills its two # tables from the
     * procedure profile, with a procedure's source only when it is new or changed since the last
     * refill (told by the source's hash kept in the summary table).
     */
    private void updateProfilingTables() throws SQLException {
        Map<String,Object> hashes = new HashMap<>();

        for( Object[] row : executeOnH2( "select owner_name, object_name, source_hash from #SQLAProfiler_profiling_summary", new ArrayList<>() ).rows ) {
            hashes.put( row[ 0 ] + "." + row[ 1 ], row[ 2 ] );
        }

        executeOnH2( "delete from #SQLAProfiler_profiling_summary", new ArrayList<>() );
        executeOnH2( "delete from #SQLAProfiler_profiling", new ArrayList<>() );

        for( Object[] row : database.profileRows( false ) ) {
            String hash = sha1( (String)row[ 4 ] );
            executeOnH2( "insert into #SQLAProfiler_profiling_summary( object_type, object_name, owner_name, executions, millisecs, source_hash, src ) "
                    + "values( 'P', ?, ?, ?, ?, ?, ? )", Arrays.asList( row[ 0 ], row[ 1 ], row[ 2 ], row[ 3 ], hash,
                    hash.equals( hashes.get( row[ 1 ] + "." + row[ 0 ] ) ) ? null : row[ 4 ] ) );
        }

        for( Object[] row : database.profileRows( true ) ) {
            executeOnH2( "insert into #SQLAProfiler_profiling( object_type, object_name, owner_name, line_num, executions, millisecs, percentage ) "
                    + "values( 'P', ?, ?, ?, ?, ?, ? )", Arrays.asList( row ) );
        }
    }

    private static String sha1( String text ) {
        try {
            return String.format( "%040x", new BigInteger( 1, MessageDigest.getInstance( "SHA-1" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) ) );
        } catch( NoSuchAlgorithmException ex ) {
            throw new IllegalStateException( ex );
        }
    }

    private static Matcher match( Pattern pattern, String statement ) {
        Matcher matcher = pattern.matcher( statement );
        return matcher.matches() ? matcher : null;
    }

    private Wire.Result executeOnH2( String statement, List<Object> values ) throws SQLException {
        try( PreparedStatement h2Statement = _h2.prepareStatement( statement ) ) {
            for( int i = 0; i < values.size(); ++i ) {
                h2Statement.setObject( i + 1, values.get( i ) );
            }

            if( !h2Statement.execute() ) {
                return Wire.Result.count( h2Statement.getUpdateCount() );
            }

            try( ResultSet rs = h2Statement.getResultSet() ) {
                String[] columns = new String[ rs.getMetaData().getColumnCount() ];

                for( int i = 0; i < columns.length; ++i ) {
                    columns[ i ] = rs.getMetaData().getColumnLabel( i + 1 );
                }

                Wire.Result result = Wire.Result.rows( columns );

                while( rs.next() ) {
                    Object[] row = new Object[ columns.length ];

                    for( int i = 0; i < columns.length; ++i ) {
                        row[ i ] = rs.getObject( i + 1 );
                    }

                    result.rows.add( row );
                }

                return result;
            }
        } catch( SQLException ex ) {
            throw serverError( ex );
        }
    }

    /** H2's error with the server's SQLCODE for it. */
    private static SQLException serverError( SQLException ex ) {
        // Only the H2 codes listed below get their own SQLCODE; any other H2 error reports -300 in
        // this stub, and an error that already carries a negative code passes unchanged.
        if( ex.getErrorCode() < 0 ) {
            return ex;
        }

        int sqlcode;

        switch( ex.getErrorCode() ) {
            case 42000: case 42001:
                sqlcode = -131;    // Syntax error
                break;
            case 42101:
                sqlcode = -110;    // Item already exists
                break;
            case 42102: case 42104:
                sqlcode = -141;    // Table not found
                break;
            case 42122:
                sqlcode = -143;    // Column not found
                break;
            case 23505:
                sqlcode = -193;    // Primary key not unique
                break;
            case 50200:
                sqlcode = -210;    // Row locked by another connection
                break;
            case 40001:
                sqlcode = -306;    // Deadlock
                break;
            default:
                sqlcode = -300;    // Run time SQL error
                break;
        }

        String message = ex.getMessage();
        int end = message.indexOf( "; SQL statement:" );
        return new SQLException( end < 0 ? message : message.substring( 0, end ), ex.getSQLState(), sqlcode, ex );
    }

    private void fileCall( String procedure, File file ) throws SQLException {
        if( !file.exists() && !procedure.equals( "sp_create_directory" ) ) {
            throw Database.error( -1659, "File or directory '" + file + "' not found" );
        }

        try {
            if( procedure.equals( "sp_create_directory" ) ) {
                Files.createDirectories( file.toPath() );
            } else {
                try( Stream<Path> paths = Files.walk( file.toPath() ) ) {
                    for( Path path : (Iterable<Path>)paths.sorted( Comparator.reverseOrder() )::iterator ) {
                        Files.delete( path );
                    }
                }
            }
        } catch( IOException ex ) {
            throw Database.error( -1660, "Cannot change '" + file + "': " + ex );
        }
    }

    /** The file's contents, or null if it cannot be read, as xp_read_file gives them. */
    private byte[] readFile( Object path ) {
        try {
            byte[] content = path == null ? null : Files.readAllBytes( new File( path.toString() ).toPath() );
            server.diskBytes.addAndGet( content == null ? 0 : content.length );
            return content;
        } catch( IOException ex ) {
            return null;
        }
    }

    private static byte[] gzip( byte[] content ) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try( GZIPOutputStream out = new GZIPOutputStream( bytes ) ) {
            out.write( content );
        } catch( IOException ex ) {
            throw new IllegalStateException( ex );
        }

        return bytes.toByteArray();
    }

    /**
     * The .etd files of the directory numbered from the given number on, by number: their paths,
     * modified times and numbers.
     */
    private static Wire.Result listEtdFiles( File directory, int fromNumber ) throws SQLException {
        Wire.Result result = Wire.Result.rows( "file_path", "modified_date_time", "FileNumber" );
        File[] files = directory.listFiles();

        for( File file : files == null ? new File[ 0 ] : files ) {
            int fileNumber = TraceSession.fileNumber( file.getName() );

            if( file.isFile() && file.getName().endsWith( ".etd" ) && fileNumber >= fromNumber ) {
                try {
                    result.rows.add( new Object[] { file.getPath(), Timestamp.from( Files.getLastModifiedTime( file.toPath() ).toInstant() ), fileNumber } );
                } catch( IOException ex ) {
                    // Deleted meanwhile
                }
            }
        }

        result.rows.sort( Comparator.comparingInt( row -> (Integer)row[ 2 ] ) );
        return result;
    }
}
