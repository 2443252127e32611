// Stand-in for the database server's client protocol: the plain request and reply format that
// the stand-in server (standin.server) and its JDBC driver (standin.jdbc) share.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Each request is an operation byte and its arguments; each reply starts with OK or ERROR.
 * <pre>
 * CONNECT  database, n, n x (name, value)       -> OK connection-number
 * EXECUTE  sql, n, n x value                     -> OK result
 * PREPARE  sql                                   -> OK handle
 * EXECUTE_PREPARED handle, n, n x value          -> OK result
 * DROP     handle                                -> OK
 * AUTOCOMMIT on(byte) | COMMIT | ROLLBACK        -> OK
 * CLOSE                                          -> OK
 * ERROR    sqlcode(int), sqlstate, message
 * result   := update-count(int) columns(int, -1 without result set) labels rows(int) values
 * value    := 'N' | 'I' int64 | 'D' double | 'S' string | 'B' bytes | 'T' epoch-ms(int64) nanos(int32)
 * string   := length(int32, -1 for null) UTF-8 bytes
 * </pre>
 * A multi-statement request replies with the result of its last statement.
 */
public final class Wire {
    public static final byte CONNECT = 'C', EXECUTE = 'X', PREPARE = 'P', EXECUTE_PREPARED = 'E', DROP = 'D',
            AUTOCOMMIT = 'A', COMMIT = 'K', ROLLBACK = 'R', CLOSE = 'Q', OK = 'O', ERROR = '!';

    private Wire() {
    }

    /** The result of a statement: an update count, or columns and rows. */
    public static final class Result {
        public int updateCount = -1;
        public String[] columns;                       // null without a result set
        public List<Object[]> rows = new ArrayList<>();

        public static Result count( int updateCount ) {
            Result result = new Result();
            result.updateCount = updateCount;
            return result;
        }

        public static Result rows( String... columns ) {
            Result result = new Result();
            result.columns = columns;
            return result;
        }
    }

    public static void writeString( DataOutputStream out, String s ) throws IOException {
        if( s == null ) {
            out.writeInt( -1 );
        } else {
            byte[] bytes = s.getBytes( StandardCharsets.UTF_8 );
            out.writeInt( bytes.length );
            out.write( bytes );
        }
    }

    public static String readString( DataInputStream in ) throws IOException {
        int length = in.readInt();

        if( length < 0 ) {
            return null;
        }

        byte[] bytes = new byte[ length ];
        in.readFully( bytes );
        return new String( bytes, StandardCharsets.UTF_8 );
    }

    public static void writeValue( DataOutputStream out, Object value ) throws IOException {
        if( value == null ) {
            out.writeByte( 'N' );
        } else if( value instanceof Boolean ) {
            out.writeByte( 'I' );
            out.writeLong( (Boolean)value ? 1 : 0 );
        } else if( value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte
                || ( value instanceof BigInteger && ((BigInteger)value).bitLength() < 64 ) ) {
            out.writeByte( 'I' );
            out.writeLong( ((Number)value).longValue() );
        } else if( value instanceof Double || value instanceof Float ) {
            out.writeByte( 'D' );
            out.writeDouble( ((Number)value).doubleValue() );
        } else if( value instanceof byte[] ) {
            out.writeByte( 'B' );
            out.writeInt( ((byte[])value).length );
            out.write( (byte[])value );
        } else if( value instanceof java.util.Date ) {
            Timestamp timestamp = value instanceof Timestamp ? (Timestamp)value : new Timestamp( ((java.util.Date)value).getTime() );
            out.writeByte( 'T' );
            out.writeLong( timestamp.getTime() );
            out.writeInt( timestamp.getNanos() );
        } else {
            out.writeByte( 'S' );
            writeString( out, value instanceof java.math.BigDecimal ? ((java.math.BigDecimal)value).toPlainString() : value.toString() );
        }
    }

    public static Object readValue( DataInputStream in ) throws IOException {
        switch( in.readByte() ) {
            case 'N':
                return null;
            case 'I':
                return in.readLong();
            case 'D':
                return in.readDouble();
            case 'B':
                byte[] bytes = new byte[ in.readInt() ];
                in.readFully( bytes );
                return bytes;
            case 'T':
                Timestamp timestamp = new Timestamp( in.readLong() );
                timestamp.setNanos( in.readInt() );
                return timestamp;
            case 'S':
                return readString( in );
            default:
                throw new IOException( "Bad value type" );
        }
    }

    public static void writeResult( DataOutputStream out, Result result ) throws IOException {
        out.writeInt( result.updateCount );
        out.writeInt( result.columns == null ? -1 : result.columns.length );

        if( result.columns != null ) {
            for( String column : result.columns ) {
                writeString( out, column );
            }

            out.writeInt( result.rows.size() );

            for( Object[] row : result.rows ) {
                for( Object value : row ) {
                    writeValue( out, value );
                }
            }
        }
    }

    public static Result readResult( DataInputStream in ) throws IOException {
        Result result = new Result();
        result.updateCount = in.readInt();
        int columns = in.readInt();

        if( columns >= 0 ) {
            result.columns = new String[ columns ];

            for( int i = 0; i < columns; ++i ) {
                result.columns[ i ] = readString( in );
            }

            for( int rows = in.readInt(); rows > 0; --rows ) {
                Object[] row = new Object[ columns ];

                for( int i = 0; i < columns; ++i ) {
                    row[ i ] = readValue( in );
                }

                result.rows.add( row );
            }
        }

        return result;
    }
}
