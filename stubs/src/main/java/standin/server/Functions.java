// Stand-in for the database server's built-in functions and system procedures that return
// results: declared in each H2 database as function aliases, answered from the server's state
// for the connection whose statement runs.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.h2.tools.SimpleResultSet;

public final class Functions {
    private Functions() {
    }

    private static ClientSession session() {
        return ClientSession.CURRENT.get();
    }

    public static String property( String name ) {
        return session().server.property( name );
    }

    public static String connectionProperty( String name ) {
        return session().connectionProperty( name );
    }

    /** sa_conn_properties: the properties of the connection with the number, described. */
    public static ResultSet connProperties( Integer number ) {
        SimpleResultSet rs = result( "PropName", "PropDescription", "Value" );

        for( ClientSession connection : session().server.sessions( session().database ) ) {
            if( number != null && connection.number == number ) {
                for( String[] property : ClientSession.PROPERTIES ) {
                    rs.addRow( property[ 0 ], property[ 1 ], connection.connectionProperty( property[ 0 ] ) );
                }
            }
        }

        return rs;
    }

    public static String dbProperty( String name ) {
        return session().dbProperty( name );
    }

    public static String dbName() {
        return session().database.name;
    }

    /** The id of a table, for SYS.SYSTAB. */
    public static int tableId( String schema, String table ) {
        return session().database.tableId( schema, table );
    }

    /** sp_list_directory: the entries directly in the directory ('F' files, 'D' directories). */
    public static ResultSet listDirectory( String directory, Integer depth ) throws IOException {
        SimpleResultSet rs = result( "file_path", "file_type", "file_size", "modified_date_time" );
        File[] files = directory == null ? null : new File( directory ).listFiles();

        for( File file : files == null ? new File[ 0 ] : files ) {
            rs.addRow( file.getPath(), file.isDirectory() ? "D" : "F", file.length(),
                    Timestamp.from( Files.getLastModifiedTime( file.toPath() ).toInstant() ) );
        }

        return rs;
    }

    public static ResultSet traceEvents() {
        return result( session().database.traceEventRows(), "event_name", "severity", "is_system" );
    }

    public static ResultSet traceEventSessions( String name ) {
        return result( session().database.sessionRows( name ), "session_name", "started" );
    }

    public static ResultSet traceEventSessionEvents( String name ) {
        return result( session().database.sessionEventRows( name ), "session_name", "event_name" );
    }

    public static ResultSet traceEventSessionTargetOptions( String name ) {
        return result( session().database.targetOptionRows( name ), "session_name", "target_type", "option_name", "option_value" );
    }

    private static SimpleResultSet result( List<Object[]> rows, String... columns ) {
        SimpleResultSet rs = result( columns );

        for( Object[] row : rows ) {
            rs.addRow( row );
        }

        return rs;
    }

    /** A result set with the columns; those named size, started or is_system hold numbers. */
    private static SimpleResultSet result( String... columns ) {
        SimpleResultSet rs = new SimpleResultSet();

        for( String column : columns ) {
            if( column.equals( "modified_date_time" ) ) {
                rs.addColumn( column, Types.TIMESTAMP, 0, 0 );
            } else if( column.matches( "file_size|severity|started|is_system" ) ) {
                rs.addColumn( column, Types.BIGINT, 19, 0 );
            } else {
                rs.addColumn( column, Types.VARCHAR, 1024, 0 );
            }
        }

        return rs;
    }
}
