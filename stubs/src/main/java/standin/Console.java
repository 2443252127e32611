// Stand-in for the database server's interactive SQL client: runs the statements typed or piped on
// standard input over one connection through the stand-in JDBC driver.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import standin.server.SqlText;

/**
 * java -cp profiler.jar standin.Console [URL [USER [PASSWORD]]]. A statement ends with a line
 * that ends with ';' outside a begin ... end block, or with a line holding only "go". A statement
 * with ? parameters is prepared and run once for each line of values that follows it (literals
 * separated by commas, such as 5, 'abc'), up to an empty line or "go". Changes are committed by
 * commit or rollback, and at the end of the input. Result rows are printed tab separated.
 */
public final class Console {
    private Console() {
    }

    public static void main( String[] args ) throws Exception {
        String url = args.length > 0 ? args[ 0 ] : "jdbc:standin://localhost:26380/demo";
        String user = args.length > 1 ? args[ 1 ] : "DBA";
        String password = args.length > 2 ? args[ 2 ] : "sql";
        boolean interactive = System.console() != null;

        try( Connection connection = DriverManager.getConnection( url, user, password ) ) {
            connection.setAutoCommit( false );
            BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
            StringBuilder sql = new StringBuilder();

            while( true ) {
                if( interactive ) {
                    System.out.print( sql.length() == 0 ? "> " : "  " );
                    System.out.flush();
                }

                String line = in.readLine();

                if( line != null && !line.trim().equalsIgnoreCase( "go" ) ) {
                    sql.append( line ).append( '\n' );
                }

                if( line == null || line.trim().equalsIgnoreCase( "go" ) || SqlText.isComplete( sql.toString() ) ) {
                    if( SqlText.countParameters( sql.toString() ) > 0 ) {
                        runPrepared( connection, sql.toString(), in, interactive );
                    } else if( sql.toString().trim().length() > 0 ) {
                        run( connection, sql.toString() );
                    }

                    sql.setLength( 0 );

                    if( line == null ) {
                        break;
                    }
                }
            }

            connection.commit();
        } catch( SQLException ex ) {
            System.out.println( "Error (" + ex.getErrorCode() + "): " + ex.getMessage() );
            System.exit( 1 );
        }
    }

    private static void run( Connection connection, String sql ) {
        try( Statement statement = connection.createStatement() ) {
            if( sql.trim().matches( "(?i)commit;?" ) ) {
                connection.commit();
            } else if( sql.trim().matches( "(?i)rollback;?" ) ) {
                connection.rollback();
            } else {
                print( statement, statement.execute( sql ) );
            }
        } catch( SQLException ex ) {
            System.out.println( "Error (" + ex.getErrorCode() + "): " + ex.getMessage() );
        }
    }

    /** Runs the statement once for each line of values. */
    private static void runPrepared( Connection connection, String sql, BufferedReader in, boolean interactive ) throws IOException {
        try( PreparedStatement statement = connection.prepareStatement( sql ) ) {
            while( true ) {
                if( interactive ) {
                    System.out.print( "? " );
                    System.out.flush();
                }

                String line = in.readLine();

                if( line == null || line.trim().isEmpty() || line.trim().equalsIgnoreCase( "go" ) ) {
                    break;
                }

                List<Object> values = SqlText.values( line );

                for( int i = 0; i < values.size(); ++i ) {
                    statement.setObject( i + 1, values.get( i ) );
                }

                try {
                    print( statement, statement.execute() );
                } catch( SQLException ex ) {
                    System.out.println( "Error (" + ex.getErrorCode() + "): " + ex.getMessage() );
                }
            }
        } catch( SQLException ex ) {
            System.out.println( "Error (" + ex.getErrorCode() + "): " + ex.getMessage() );
        }
    }

    private static void print( Statement statement, boolean hasResultSet ) throws SQLException {
        if( hasResultSet ) {
            ResultSet rs = statement.getResultSet();
            int columns = rs.getMetaData().getColumnCount();
            int rows = 0;

            for( int i = 1; i <= columns; ++i ) {
                System.out.print( ( i > 1 ? "\t" : "" ) + rs.getMetaData().getColumnLabel( i ) );
            }
            System.out.println();

            while( rs.next() ) {
                for( int i = 1; i <= columns; ++i ) {
                    System.out.print( ( i > 1 ? "\t" : "" ) + rs.getString( i ) );
                }
                System.out.println();
                ++rows;
            }

            System.out.println( "(" + rows + " rows)" );
        } else {
            System.out.println( "(" + statement.getUpdateCount() + " rows affected)" );
        }
    }
}
