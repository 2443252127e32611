// Stand-in for the database server's trace event (ETD) file format: writes the plain layout that
// com.pribera.logging.ETDReader describes in its class comment.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class EtdFile {
    /** The first bytes of every file. */
    public static final byte[] MAGIC = { 'E', 'T', 'D', '1' };

    private EtdFile() {
    }

    /**
     * Encodes one record: its length, then the event name, the timestamp in epoch milliseconds
     * and the fields. A value is null (NULL), a Number (integer), a BigInteger (unsigned
     * integer) or anything else (written as its text).
     */
    public static byte[] encode( String eventName, long timestamp, Map<String,Object> fields ) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( body );
            writeString( out, eventName );
            out.writeLong( timestamp );
            out.writeShort( fields.size() );

            for( Map.Entry<String,Object> field : fields.entrySet() ) {
                Object value = field.getValue();
                writeString( out, field.getKey() );

                if( value == null ) {
                    out.writeByte( 'N' );
                } else if( value instanceof BigInteger ) {
                    out.writeByte( 'U' );
                    out.writeLong( ((BigInteger)value).longValue() );
                } else if( value instanceof Number ) {
                    out.writeByte( 'I' );
                    out.writeLong( ((Number)value).longValue() );
                } else {
                    out.writeByte( 'S' );
                    writeString( out, value.toString() );
                }
            }

            ByteArrayOutputStream record = new ByteArrayOutputStream();
            new DataOutputStream( record ).writeInt( body.size() );
            body.writeTo( record );
            return record.toByteArray();
        } catch( IOException ex ) {
            throw new IllegalStateException( ex );
        }
    }

    private static void writeString( DataOutputStream out, String s ) throws IOException {
        byte[] bytes = s.getBytes( StandardCharsets.UTF_8 );
        out.writeInt( bytes.length );
        out.write( bytes );
    }
}
