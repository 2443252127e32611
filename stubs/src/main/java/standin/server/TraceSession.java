// Stand-in for a trace event session of the database server: while it is started it writes the
// records of its events to ETD files, in the layout of com.pribera.logging.ETDReader.
package standin.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Files are named PREFIX_N.etd, N counting up from one past the highest number already there
 * (0 in an empty directory). A file is followed by the next when it reaches max_size bytes, and
 * with num_files set only that many files are kept. Every record is flushed as it is written and
 * changes the file's modified time.
 */
final class TraceSession {
    final String name;
    final Set<String> events = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
    /** The file target's options as set: filename_prefix, max_size, num_files, flush_on_write. */
    final Map<String,String> targetOptions = new LinkedHashMap<>();

    private final StandinServer _server;
    private OutputStream _out;
    private int _fileNumber;
    private long _fileSize;
    private long _modified;

    TraceSession( String name, StandinServer server ) {
        this.name = name;
        _server = server;
    }

    synchronized boolean isStarted() {
        return _out != null;
    }

    synchronized void start() throws java.sql.SQLException {
        if( _out != null ) {
            return;
        }

        String prefix = targetOptions.get( "filename_prefix" );

        if( prefix == null ) {
            throw Database.error( -1636, "Trace event session '" + name + "' has no file target" );
        }

        _fileNumber = -1;
        File directory = new File( prefix ).getAbsoluteFile().getParentFile();
        String[] names = directory.list();

        for( String fileName : names == null ? new String[ 0 ] : names ) {
            if( new File( directory, fileName ).getPath().startsWith( new File( prefix ).getAbsolutePath() + "_" ) ) {
                _fileNumber = Math.max( _fileNumber, fileNumber( fileName ) );
            }
        }

        try {
            openFile( _fileNumber + 1 );
        } catch( IOException ex ) {
            throw Database.error( -1637, "Cannot write the trace file: " + ex.getMessage() );
        }
    }

    synchronized void stop() {
        if( _out != null ) {
            try {
                _out.close();
            } catch( IOException ex ) {
                // Ignore
            }
            _out = null;
        }
    }

    /** The number between the last '_' and the last '.' of a file name, or -1. */
    static int fileNumber( String path ) {
        int underscore = path.lastIndexOf( '_' );
        int dot = path.lastIndexOf( '.' );

        try {
            return underscore >= 0 && dot > underscore ? Integer.parseInt( path.substring( underscore + 1, dot ) ) : -1;
        } catch( NumberFormatException ex ) {
            return -1;
        }
    }

    private File file( int number ) {
        return new File( targetOptions.get( "filename_prefix" ) + "_" + number + ".etd" );
    }

    private void openFile( int number ) throws IOException {
        _fileNumber = number;
        _out = new FileOutputStream( file( number ) );
        _out.write( EtdFile.MAGIC );
        _fileSize = EtdFile.MAGIC.length;

        long keep = option( "num_files" );

        if( keep > 0 ) {
            for( long old = number - keep; old >= 0 && file( (int)old ).delete(); --old ) {
                // Deleted
            }
        }
    }

    private long option( String optionName ) {
        try {
            return Long.parseLong( targetOptions.getOrDefault( optionName, "0" ) );
        } catch( NumberFormatException ex ) {
            return 0;
        }
    }

    synchronized void write( String eventName, long timestamp, Map<String,Object> fields ) {
        if( _out == null || !events.contains( eventName ) ) {
            return;
        }

        try {
            long maxSize = option( "max_size" );

            if( maxSize > 0 && _fileSize >= maxSize ) {
                _out.close();
                openFile( _fileNumber + 1 );
            }

            byte[] record = EtdFile.encode( eventName, timestamp, fields );
            _out.write( record );
            _out.flush();
            // The modified time changes on every record, even within the file system's clock tick
            _modified = Math.max( System.currentTimeMillis(), _modified + 1 );
            file( _fileNumber ).setLastModified( _modified );
            _fileSize += record.length;
            _server.diskBytes.addAndGet( record.length );
        } catch( IOException ex ) {
            System.err.println( "Trace event session " + name + ": " + ex.getMessage() );
            stop();
        }
    }
}
