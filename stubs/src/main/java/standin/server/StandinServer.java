// Stand-in for the database server, which cannot be had: a small server on the loopback
// interface that keeps its state in memory, hands plain SQL to an embedded H2 database and writes
// trace event (ETD) files while a trace event session is started.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Start: java -cp profiler.jar standin.server.StandinServer [PORT [DATA_DIRECTORY]]. The data
 * directory is the server's temporary directory, where the profiler's ETD directory is made.
 */
public final class StandinServer {
    public static final int DEFAULT_PORT = 26380;
    static final String VERSION = "17.0.0.0";

    final File dataDir;
    final String name = "standin";
    final String machineName;
    /** Server options set with sa_server_option, such as ProcedureProfiling. */
    final Map<String,String> options = new ConcurrentHashMap<>();
    /** Counters for the statistics event. */
    final AtomicLong bytesSent = new AtomicLong(), bytesReceived = new AtomicLong(), diskBytes = new AtomicLong();
    final AtomicInteger activeRequests = new AtomicInteger();

    private final ServerSocket _socket;
    private final Map<String,Database> _databases = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
    private final Map<Integer,ClientSession> _sessions = new TreeMap<>();
    private final AtomicInteger _nextConnection = new AtomicInteger( 1 );
    private final ScheduledExecutorService _timer = Executors.newSingleThreadScheduledExecutor( r -> {
        Thread thread = new Thread( r, "standin-events" );
        thread.setDaemon( true );
        return thread;
    } );

    private StandinServer( int port, File dataDir ) throws IOException {
        this.dataDir = dataDir.getAbsoluteFile();
        this.dataDir.mkdirs();
        _socket = new ServerSocket( port, 50, InetAddress.getLoopbackAddress() );

        String machine;
        try {
            machine = InetAddress.getLocalHost().getHostName();
        } catch( IOException ex ) {
            machine = "localhost";
        }
        machineName = machine;
        options.put( "ProcedureProfiling", "Off" );
    }

    public static void main( String[] args ) throws IOException {
        int port = args.length > 0 ? Integer.parseInt( args[ 0 ] ) : DEFAULT_PORT;
        File dataDir = new File( args.length > 1 ? args[ 1 ] : System.getProperty( "java.io.tmpdir" ) );
        StandinServer server = new StandinServer( port, dataDir );
        System.out.println( "Stand-in server " + server.name + " on localhost:" + server.getPort() + ", data directory " + server.dataDir );
        server.run();
    }

    /**
     * Starts a server in this process, on a daemon thread; port 0 picks a free port.
     */
    public static StandinServer start( int port, File dataDir ) throws IOException {
        StandinServer server = new StandinServer( port, dataDir );
        Thread thread = new Thread( server::run, "standin-server" );
        thread.setDaemon( true );
        thread.start();
        return server;
    }

    public int getPort() {
        return _socket.getLocalPort();
    }

    private void run() {
        _timer.scheduleAtFixedRate( this::tick, 50, 50, TimeUnit.MILLISECONDS );

        while( !_socket.isClosed() ) {
            try {
                Socket socket = _socket.accept();
                Thread thread = new Thread( new ClientSession( this, socket ), "standin-connection" );
                thread.setDaemon( true );
                thread.start();
            } catch( IOException ex ) {
                // Closed
            }
        }
    }

    /**
     * Stops listening, ends every connection and drops the databases.
     */
    public void close() throws IOException {
        _socket.close();
        _timer.shutdownNow();

        for( ClientSession session : sessions( null ) ) {
            session.kill();
        }

        synchronized( _databases ) {
            for( Database database : _databases.values() ) {
                database.shutdown();
            }
            _databases.clear();
        }
    }

    Database database( String databaseName ) throws java.sql.SQLException {
        synchronized( _databases ) {
            Database database = _databases.get( databaseName );

            if( database == null ) {
                database = new Database( this, databaseName );
                _databases.put( databaseName, database );
            }

            return database;
        }
    }

    int register( ClientSession session ) {
        int number = _nextConnection.getAndIncrement();

        synchronized( _sessions ) {
            _sessions.put( number, session );
        }

        return number;
    }

    void unregister( ClientSession session ) {
        synchronized( _sessions ) {
            _sessions.remove( session.number );
        }
    }

    /** The connections to the database, or to every database for null. */
    List<ClientSession> sessions( Database database ) {
        List<ClientSession> list = new ArrayList<>();

        synchronized( _sessions ) {
            for( ClientSession session : _sessions.values() ) {
                if( database == null || session.database == database ) {
                    list.add( session );
                }
            }
        }

        return list;
    }

    /** The value of property(name), or null. */
    String property( String propertyName ) {
        switch( propertyName.toLowerCase() ) {
            case "machinename":
                return machineName;
            case "servername":
            case "name":
                return name;
            case "tempdir":
                return dataDir.getPath();
            case "platform":
                return System.getProperty( "os.name" );
            case "productversion":
                return VERSION;
            case "numlogicalprocessors":
                return Integer.toString( Runtime.getRuntime().availableProcessors() );
            case "activereq":
                return Integer.toString( activeRequests.get() );
            default:
                return null;
        }
    }

    /** The CPU time of this process in nanoseconds. */
    static long processCpuTime() {
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        return bean instanceof com.sun.management.OperatingSystemMXBean ? ((com.sun.management.OperatingSystemMXBean)bean).getProcessCpuTime() : 0;
    }

    private void tick() {
        List<Database> databases;

        synchronized( _databases ) {
            databases = new ArrayList<>( _databases.values() );
        }

        for( Database database : databases ) {
            try {
                database.tick();
                database.watchLocks();
            } catch( RuntimeException ex ) {
                ex.printStackTrace();
            }
        }
    }
}
