// Stand-in for the database server's JDBC driver, which cannot be had: the connection, its
// statements and result sets, with the members that the profiler and the console client call.
package standin.jdbc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.TreeMap;

import standin.Wire;

/**
 * One socket to the server. Requests are serialised on this object, so that two threads may use
 * the connection at once. Results are read whole, so closing a result set sends nothing. Members
 * that are not written here throw SQLFeatureNotSupportedException.
 */
final class StandinConnection implements InvocationHandler {
    private interface Args {
        void write( DataOutputStream out ) throws IOException;
    }

    private interface Reply<T> {
        T read( DataInputStream in ) throws IOException;
    }

    private final Socket _socket;
    private final DataInputStream _in;
    private final DataOutputStream _out;
    private boolean _closed;
    private boolean _autoCommit = true;
    private Connection _proxy;

    private StandinConnection( Socket socket ) throws IOException {
        _socket = socket;
        _in = new DataInputStream( new BufferedInputStream( socket.getInputStream() ) );
        _out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
    }

    static Connection open( String host, int port, String database, Properties info ) throws SQLException {
        StandinConnection connection;

        try {
            connection = new StandinConnection( new Socket( host, port ) );
        } catch( IOException ex ) {
            throw new SQLException( "Database server not found: " + host + ":" + port + " (" + ex.getMessage() + ")", "08001", -100 );
        }

        connection.call( Wire.CONNECT, out -> {
            Wire.writeString( out, database );
            out.writeInt( info.stringPropertyNames().size() );

            for( String name : info.stringPropertyNames() ) {
                Wire.writeString( out, name );
                Wire.writeString( out, info.getProperty( name ) );
            }
        }, in -> in.readInt() );

        connection._proxy = proxy( Connection.class, connection );
        return connection._proxy;
    }

    @SuppressWarnings( "unchecked" )
    private static <T> T proxy( Class<T> type, InvocationHandler handler ) {
        return (T)Proxy.newProxyInstance( StandinConnection.class.getClassLoader(), new Class<?>[] { type }, handler );
    }

    private synchronized <T> T call( byte operation, Args args, Reply<T> reply ) throws SQLException {
        if( _closed ) {
            throw new SQLException( "Connection is closed", "08003", -101 );
        }

        try {
            _out.writeByte( operation );

            if( args != null ) {
                args.write( _out );
            }

            _out.flush();

            if( _in.readByte() == Wire.ERROR ) {
                int sqlcode = _in.readInt();
                String sqlstate = Wire.readString( _in );
                throw new SQLException( Wire.readString( _in ), sqlstate, sqlcode );
            }

            return reply == null ? null : reply.read( _in );
        } catch( IOException ex ) {
            closeSocket();
            throw new SQLException( "Connection was terminated (" + ex.getMessage() + ")", "08003", -308 );
        }
    }

    private synchronized void closeSocket() {
        _closed = true;

        try {
            _socket.close();
        } catch( IOException ex ) {
            // Ignore
        }
    }

    /**
     * Answers the methods of Object on a proxy; any other method is not supported.
     */
    private static Object objectMethod( Object proxy, Method method, Object[] args, String name ) throws SQLException {
        switch( method.getName() ) {
            case "equals":
                return proxy == args[ 0 ];
            case "hashCode":
                return System.identityHashCode( proxy );
            case "toString":
                return name;
            default:
                throw new SQLFeatureNotSupportedException( "The stand-in driver has no " + method.getName() + "()" );
        }
    }

    @Override
    public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
        switch( method.getName() ) {
            case "createStatement":
                return proxy( Statement.class, new StatementHandler( null ) );
            case "prepareStatement":
                return proxy( PreparedStatement.class, new StatementHandler( (String)args[ 0 ] ) );
            case "setAutoCommit":
                boolean on = (Boolean)args[ 0 ];
                call( Wire.AUTOCOMMIT, out -> out.writeBoolean( on ), null );
                _autoCommit = on;
                return null;
            case "getAutoCommit":
                return _autoCommit;
            case "commit":
                call( Wire.COMMIT, null, null );
                return null;
            // Only the no-argument rollback is written; rollback(Savepoint) breaks out to
            // objectMethod, which throws SQLFeatureNotSupportedException.
            case "rollback":
                if( args != null ) {
                    break;
                }
                call( Wire.ROLLBACK, null, null );
                return null;
            case "isClosed":
                return _closed;
            // In this stub isValid ignores its timeout (a negative one raises nothing) and sends
            // no request, so it stays true after the server has gone until a request fails; JDBC's
            // isValid checks that the connection still works.
            case "isValid":
                return !_closed;
            case "close":
                if( !_closed ) {
                    try {
                        call( Wire.CLOSE, null, null );
                    } catch( SQLException ex ) {
                        // Closed anyway
                    }
                    closeSocket();
                }
                return null;
            case "getMetaData":
                return proxy( DatabaseMetaData.class, this::invokeMetaData );
            // Always null in this stub: warnings are never kept.
            case "getWarnings":
            case "clearWarnings":
                return null;
            default:
                break;
        }

        return objectMethod( proxy, method, args, "StandinConnection" );
    }

    private Object invokeMetaData( Object proxy, Method method, Object[] args ) throws Throwable {
        switch( method.getName() ) {
            // Only these two metadata members are written, both from the server's ProductVersion
            // property; the major version is the text before the first '.', for example 17 from
            // "17.0.9".
            case "getDatabaseProductVersion":
            case "getDatabaseMajorVersion":
                Wire.Result result = call( Wire.EXECUTE, out -> {
                    Wire.writeString( out, "select property('ProductVersion')" );
                    out.writeInt( 0 );
                }, Wire::readResult );
                String version = (String)result.rows.get( 0 )[ 0 ];
                return method.getName().equals( "getDatabaseProductVersion" ) ? version : Integer.valueOf( version.substring( 0, version.indexOf( '.' ) ) );
            case "getConnection":
                return _proxy;
            default:
                return objectMethod( proxy, method, args, "StandinDatabaseMetaData" );
        }
    }

    /**
     * A Statement, or a PreparedStatement when it has SQL and a handle on the server.
     */
    private final class StatementHandler implements InvocationHandler {
        private final int _handle;
        private final TreeMap<Integer,Object> _parameters = new TreeMap<>();
        private Wire.Result _result;
        private Object _proxy;
        private boolean _closed;

        StatementHandler( String sql ) throws SQLException {
            _handle = sql == null ? 0 : call( Wire.PREPARE, out -> Wire.writeString( out, sql ), in -> in.readInt() );
        }

        @Override
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
            _proxy = proxy;
            String name = method.getName();

            // Any set method whose first argument is an Integer is taken as a parameter setter and
            // stores its second argument unconverted; unlike JDBC, an index below 1 or a closed
            // statement raises nothing, and setNull stores null.
            if( name.startsWith( "set" ) && args != null && args.length >= 2 && args[ 0 ] instanceof Integer ) {
                _parameters.put( (Integer)args[ 0 ], name.equals( "setNull" ) ? null : args[ 1 ] );
                return null;
            }

            switch( name ) {
                case "execute":
                case "executeQuery":
                case "executeUpdate":
                    if( _closed ) {
                        throw new SQLException( "Statement is closed", "HY000", -180 );
                    }

                    if( args == null ) {
                        _result = call( Wire.EXECUTE_PREPARED, out -> {
                            out.writeInt( _handle );
                            writeParameters( out );
                        }, Wire::readResult );
                    } else {
                        _result = call( Wire.EXECUTE, out -> {
                            Wire.writeString( out, (String)args[ 0 ] );
                            out.writeInt( 0 );
                        }, Wire::readResult );
                    }

                    if( name.equals( "executeQuery" ) ) {
                        if( _result.columns == null ) {
                            throw new SQLException( "The statement gave no result set", "HY000", -872 );
                        }
                        return getResultSet();
                    }

                    // Unlike JDBC, which throws when executeUpdate's statement gives a result set,
                    // this stub gives 0 then; a negative update count also becomes 0.
                    return name.equals( "execute" ) ? (Object)( _result.columns != null ) : (Object)Math.max( _result.updateCount, 0 );
                case "getResultSet":
                    return _result == null || _result.columns == null ? null : getResultSet();
                case "getUpdateCount":
                    return _result == null || _result.columns != null ? -1 : _result.updateCount;
                case "getMoreResults":
                    _result = null;
                    return false;
                case "clearParameters":
                    _parameters.clear();
                    return null;
                case "close":
                    if( !_closed && _handle != 0 && !StandinConnection.this._closed ) {
                        call( Wire.DROP, out -> out.writeInt( _handle ), null );
                    }
                    _closed = true;
                    return null;
                case "isClosed":
                    return _closed;
                case "getConnection":
                    return StandinConnection.this._proxy;
                // These settings are ignored in this stub: setMaxRows does not limit the rows,
                // setQueryTimeout never cancels a request, and every result is read whole whatever
                // the fetch size.
                case "setFetchSize":
                case "setMaxRows":
                case "setQueryTimeout":
                case "setEscapeProcessing":
                case "getWarnings":
                case "clearWarnings":
                    return null;
                default:
                    return objectMethod( proxy, method, args, "StandinStatement" );
            }
        }

        private void writeParameters( DataOutputStream out ) throws IOException {
            int count = _parameters.isEmpty() ? 0 : _parameters.lastKey();
            out.writeInt( count );

            for( int i = 1; i <= count; ++i ) {
                Wire.writeValue( out, _parameters.get( i ) );
            }
        }

        private ResultSet getResultSet() {
            return proxy( ResultSet.class, new ResultSetHandler( _result, _proxy ) );
        }
    }

    /**
     * The rows of one result, read whole; the getters convert between numbers and text.
     */
    private static final class ResultSetHandler implements InvocationHandler {
        private final Wire.Result _result;
        private final Object _statement;
        private int _row = -1;
        private boolean _wasNull;
        private boolean _closed;

        ResultSetHandler( Wire.Result result, Object statement ) {
            _result = result;
            _statement = statement;
        }

        @Override
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
            String name = method.getName();

            switch( name ) {
                case "next":
                    return ++_row < _result.rows.size();
                // Closing only sets the flag; unlike JDBC, next and the getters go on working on a
                // closed result set.
                case "close":
                    _closed = true;
                    return null;
                case "isClosed":
                    return _closed;
                case "wasNull":
                    return _wasNull;
                case "findColumn":
                    return findColumn( (String)args[ 0 ] );
                case "getStatement":
                    return _statement;
                case "getMetaData":
                    return proxy( ResultSetMetaData.class, ( p, m, a ) -> {
                        switch( m.getName() ) {
                            case "getColumnCount":
                                return _result.columns.length;
                            case "getColumnLabel":
                            case "getColumnName":
                                return _result.columns[ (Integer)a[ 0 ] - 1 ];
                            default:
                                return objectMethod( p, m, a, "StandinResultSetMetaData" );
                        }
                    } );
                case "getWarnings":
                case "clearWarnings":
                    return null;
                default:
                    break;
            }

            if( !name.startsWith( "get" ) || args == null || args.length != 1 ) {
                return objectMethod( proxy, method, args, "StandinResultSet" );
            }

            if( _row < 0 || _row >= _result.rows.size() ) {
                throw new SQLException( "No current row of the cursor", "24000", -197 );
            }

            int column = args[ 0 ] instanceof String ? findColumn( (String)args[ 0 ] ) : (Integer)args[ 0 ];

            if( column < 1 || column > _result.columns.length ) {
                throw new SQLException( "Column " + column + " is not in the result", "07009", -143 );
            }

            Object value = _result.rows.get( _row )[ column - 1 ];
            _wasNull = value == null;

            try {
                return convert( value, method.getReturnType() );
            } catch( RuntimeException ex ) {
                throw new SQLException( "Cannot convert " + value + " to " + method.getReturnType().getSimpleName(), "07006", -157 );
            }
        }

        private int findColumn( String label ) throws SQLException {
            for( int i = 0; i < _result.columns.length; ++i ) {
                if( _result.columns[ i ].equalsIgnoreCase( label ) ) {
                    return i + 1;
                }
            }

            throw new SQLException( "Column " + label + " is not in the result", "42S22", -143 );
        }

        /**
         * Only the return types listed here are converted; getDate, getTime and any other getter
         * end in the IllegalArgumentException, which invoke reports as SQLState 07006, where
         * JDBC's ResultSet supports them.
         */
        private static Object convert( Object value, Class<?> type ) {
            if( type == Object.class ) {
                return value;
            }

            if( type == String.class ) {
                return value == null ? null : value instanceof byte[] ? new String( (byte[])value, StandardCharsets.UTF_8 ) : value.toString();
            }

            if( type == byte[].class ) {
                return value == null || value instanceof byte[] ? value : value.toString().getBytes( StandardCharsets.UTF_8 );
            }

            if( type == Timestamp.class ) {
                return value == null || value instanceof Timestamp ? value
                        : value instanceof Number ? new Timestamp( ((Number)value).longValue() ) : Timestamp.valueOf( value.toString().trim() );
            }

            BigDecimal number = value == null ? BigDecimal.ZERO
                    : value instanceof Number ? new BigDecimal( value.toString() ) : new BigDecimal( value.toString().trim() );

            if( type == BigDecimal.class ) {
                return value == null ? null : number;
            } else if( type == boolean.class ) {
                return number.signum() != 0;
            } else if( type == long.class ) {
                return number.longValue();
            } else if( type == int.class ) {
                return number.intValue();
            } else if( type == short.class ) {
                return number.shortValue();
            } else if( type == byte.class ) {
                return number.byteValue();
            } else if( type == double.class ) {
                return number.doubleValue();
            } else if( type == float.class ) {
                return number.floatValue();
            }

            throw new IllegalArgumentException( type.getName() );
        }
    }
}
