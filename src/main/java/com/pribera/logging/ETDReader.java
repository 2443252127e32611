package com.pribera.logging;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the records of one trace event (ETD) file. The layout, all numbers big-endian as written
 * by java.io.DataOutputStream:
 * <pre>
 * file   := 'E' 'T' 'D' '1' record*
 * record := length:int32 body            length = number of bytes in body
 * body   := eventName:str timestamp:int64 count:uint16 field*
 * field  := name:str type:byte value
 * type   := 'N' NULL, no value | 'I' int64 | 'U' unsigned int64 | 'S' str
 * str    := length:int32 UTF-8 bytes
 * </pre>
 * The timestamp is in epoch milliseconds. Records are numbered from 0 in each file. The file may
 * still be written while it is read, so an end of data inside a record throws an EOFException and
 * that record is never returned; an end of data between records is the clean end. Each record is
 * read fully into memory and stays usable after the reader is closed.
 */
class ETDReader {

    private static final byte[] MAGIC = { 'E', 'T', 'D', '1' };

    private DataInputStream _in;

    private long _nextRecordNumber = 0;

    /**
     * Thrown when the data is not in the layout above.
     */
    static class ETDReaderException extends Exception {
        ETDReaderException( String message ) {
            super( message );
        }

        ETDReaderException( String message, Throwable cause ) {
            super( message, cause );
        }
    }

    /**
     * One event record with its fields. ETDProcessor sets operation.
     */
    static class Record {
        long recordNumber;
        long timestamp;
        String eventName;
        Operation operation;

        /**
         * Field name to value: a Long, a BigInteger (unsigned), a String, or null for NULL.
         */
        private Map<String,Object> _fields = new LinkedHashMap<String,Object>();

        /**
         * Returns the value as text, or null if the field is absent or NULL.
         */
        String getStringField( String name ) {
            Object value = _fields.get( name );
            return value == null ? null : value.toString();
        }

        /**
         * Returns an integer field of any width, or 0 if it is absent, NULL or not a number.
         */
        long getLongField( String name ) {
            Object value = _fields.get( name );
            return value instanceof Number ? ((Number)value).longValue() : 0;
        }

        int getIntField( String name ) {
            return (int)getLongField( name );
        }

        BigInteger getBigIntegerField( String name ) {
            Object value = _fields.get( name );

            if( value instanceof BigInteger ) {
                return (BigInteger)value;
            }

            return BigInteger.valueOf( getLongField( name ) );
        }

        /**
         * Returns the record's fields as text, leaving out the NULL ones.
         */
        Properties getAllFields() {
            Properties properties = new Properties();

            for( Map.Entry<String,Object> field : _fields.entrySet() ) {
                if( field.getValue() != null ) {
                    properties.setProperty( field.getKey(), field.getValue().toString() );
                }
            }

            return properties;
        }
    }

    ETDReader( InputStream in ) throws IOException, ETDReaderException {
        _in = new DataInputStream( in );

        byte[] magic = new byte[ MAGIC.length ];
        _in.readFully( magic );

        for( int i = 0; i < MAGIC.length; ++i ) {
            if( magic[ i ] != MAGIC[ i ] ) {
                throw new ETDReaderException( "Not an ETD file" );
            }
        }
    }

    /**
     * Skips the given number of records, so that the next record read is the one with that number.
     */
    void skipRecords( long count ) throws IOException, ETDReaderException {
        while( _nextRecordNumber < count && readRecordBody() != null ) {
            ++_nextRecordNumber;
        }
    }

    /**
     * Returns the next record, or null at the end of the data.
     */
    Record getNextRecord() throws IOException, ETDReaderException {
        byte[] body = readRecordBody();

        if( body == null ) {
            return null;
        }

        DataInputStream in = new DataInputStream( new ByteArrayInputStream( body ) );
        Record record = new Record();

        try {
            record.eventName = readString( in );
            record.timestamp = in.readLong();

            int count = in.readUnsignedShort();

            for( int i = 0; i < count; ++i ) {
                String name = readString( in );
                int type = in.readByte();
                Object value;

                switch( type ) {
                    case 'N':
                        value = null;
                        break;
                    case 'I':
                        value = Long.valueOf( in.readLong() );
                        break;
                    case 'U':
                        value = new BigInteger( Long.toUnsignedString( in.readLong() ) );
                        break;
                    case 'S':
                        value = readString( in );
                        break;
                    default:
                        throw new ETDReaderException( "Unknown field type " + type + " in record " + _nextRecordNumber );
                }

                record._fields.put( name, value );
            }
        } catch( EOFException ex ) {
            throw new ETDReaderException( "Record " + _nextRecordNumber + " is shorter than its fields", ex );
        }

        if( in.available() != 0 ) {
            throw new ETDReaderException( "Record " + _nextRecordNumber + " is longer than its fields" );
        }

        record.recordNumber = _nextRecordNumber++;
        return record;
    }

    void close() throws IOException {
        _in.close();
    }

    /**
     * Reads the body of the next record, or returns null if the data ends before it.
     */
    private byte[] readRecordBody() throws IOException, ETDReaderException {
        int first = _in.read();

        if( first < 0 ) {
            return null;
        }

        int length = ( first << 24 ) | ( _in.readUnsignedByte() << 16 ) | ( _in.readUnsignedByte() << 8 ) | _in.readUnsignedByte();

        if( length < 0 ) {
            throw new ETDReaderException( "Bad length of record " + _nextRecordNumber );
        }

        byte[] body = new byte[ length ];
        _in.readFully( body );
        return body;
    }

    private static String readString( DataInputStream in ) throws IOException, ETDReaderException {
        int length = in.readInt();

        if( length < 0 || length > in.available() ) {
            throw new ETDReaderException( "Bad string length " + length );
        }

        byte[] bytes = new byte[ length ];
        in.readFully( bytes );
        return new String( bytes, StandardCharsets.UTF_8 );
    }
}
