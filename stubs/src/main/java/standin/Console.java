// Stand-in for the database server's interactive SQL client: runs the statements typed or piped on
// standard input over one connection through the stand-in JDBC driver.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import standin.server.SqlText;

/**
 * java -cp profiler.jar standin.Console [URL [USER [PASSWORD]]]. A statement ends with a line
 * that ends with ';' outside a begin ... end block, or with a line holding only "go". Result rows
 * are printed tab separated.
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
                    if( sql.toString().trim().length() > 0 ) {
                        run( connection, sql.toString() );
                    }

                    sql.setLength( 0 );

                    if( line == null ) {
                        break;
                    }
                }
            }
        } catch( SQLException ex ) {
            System.out.println( "Error (" + ex.getErrorCode() + "): " + ex.getMessage() );
            System.exit( 1 );
        }
    }

    private static void run( Connection connection, String sql ) {
        try( Statement statement = connection.createStatement() ) {
            if( statement.execute( sql ) ) {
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
        } catch( SQLException ex ) {
            System.out.println( "Error (" + ex.getErrorCode() + "): " + ex.getMessage() );
        }
    }
}
