// Stand-in for the database server's JDBC driver, which cannot be had: connects to the stand-in
// server (standin.server.StandinServer) over a socket.
package standin.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Accepts jdbc:standin://HOST:PORT/DATABASE with the properties user and password; any other
 * properties are handed to the server as connection parameters.
 */
public class StandinDriver implements Driver {
    public static final String URL_PREFIX = "jdbc:standin://";

    static {
        try {
            DriverManager.registerDriver( new StandinDriver() );
        } catch( SQLException ex ) {
            throw new ExceptionInInitializerError( ex );
        }
    }

    @Override
    public Connection connect( String url, Properties info ) throws SQLException {
        if( !acceptsURL( url ) ) {
            return null;
        }

        String rest = url.substring( URL_PREFIX.length() );
        int slash = rest.indexOf( '/' );
        int colon = rest.lastIndexOf( ':', slash < 0 ? rest.length() : slash );

        if( slash < 0 || colon < 0 ) {
            throw new SQLException( "Bad URL, expected " + URL_PREFIX + "HOST:PORT/DATABASE: " + url, "08001", -95 );
        }

        int port;
        try {
            port = Integer.parseInt( rest.substring( colon + 1, slash ) );
        } catch( NumberFormatException ex ) {
            throw new SQLException( "Bad port in " + url, "08001", -95 );
        }

        return StandinConnection.open( rest.substring( 0, colon ), port, rest.substring( slash + 1 ), info == null ? new Properties() : info );
    }

    @Override
    public boolean acceptsURL( String url ) {
        return url != null && url.startsWith( URL_PREFIX );
    }

    /**
     * Gives an empty array in this stub, although connect reads user and password from the
     * properties and hands every property to the server as a connection parameter.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) {
        return new DriverPropertyInfo[ 0 ];
    }

    /**
     * A fixed 17 in this stub, whatever server it reaches; a JDBC driver reports its own version
     * here.
     */
    @Override
    public int getMajorVersion() {
        return 17;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
