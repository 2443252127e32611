package com.pribera.logging;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * What a profiling session logs. serialize() writes the options as one line of text, for example
 * <code>v=1;sys=1;prof=0;dl=1;max=-1;ev=MyEvent:150,Other:200</code>, with the event names
 * URL-encoded, so the text holds no quote, backslash, ';', ',' or ':' of its own. The String
 * constructor reads that text back.
 */
class ETDProcessorOptions {
    boolean logSystemOperations = true;
    boolean logProfilingData = false;
    boolean logDeadlocks = false;

    /**
     * The disk space for ETD files in MB, or -1 for no limit.
     */
    int maxETDDiskSpace = -1;

    ArrayList<TraceEvent> loggedUserTraceEvents = new ArrayList<TraceEvent>();

    ETDProcessorOptions() {
    }

    ETDProcessorOptions( ETDProcessorOptions other ) {
        logSystemOperations = other.logSystemOperations;
        logProfilingData = other.logProfilingData;
        logDeadlocks = other.logDeadlocks;
        maxETDDiskSpace = other.maxETDDiskSpace;
        loggedUserTraceEvents = new ArrayList<TraceEvent>( other.loggedUserTraceEvents );
    }

    /**
     * Reads the text that serialize() wrote. Unknown or bad parts keep their defaults.
     */
    ETDProcessorOptions( String serialized ) {
        for( String part : serialized.split( ";" ) ) {
            int equals = part.indexOf( '=' );

            if( equals < 0 ) {
                continue;
            }

            String key = part.substring( 0, equals );
            String value = part.substring( equals + 1 );

            try {
                switch( key ) {
                    case "sys":
                        logSystemOperations = value.equals( "1" );
                        break;
                    case "prof":
                        logProfilingData = value.equals( "1" );
                        break;
                    case "dl":
                        logDeadlocks = value.equals( "1" );
                        break;
                    case "max":
                        maxETDDiskSpace = Integer.parseInt( value );
                        break;
                    case "ev":
                        for( String event : value.split( "," ) ) {
                            int colon = event.lastIndexOf( ':' );

                            if( colon > 0 ) {
                                loggedUserTraceEvents.add( new TraceEvent( URLDecoder.decode( event.substring( 0, colon ), StandardCharsets.UTF_8 ),
                                        Integer.parseInt( event.substring( colon + 1 ) ) ) );
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch( IllegalArgumentException ex ) {
                // Ignore: the part keeps its default
            }
        }
    }

    String serialize() {
        StringBuilder builder = new StringBuilder( "v=1" );
        builder.append( ";sys=" ).append( logSystemOperations ? 1 : 0 );
        builder.append( ";prof=" ).append( logProfilingData ? 1 : 0 );
        builder.append( ";dl=" ).append( logDeadlocks ? 1 : 0 );
        builder.append( ";max=" ).append( maxETDDiskSpace );
        builder.append( ";ev=" );

        for( int i = 0; i < loggedUserTraceEvents.size(); ++i ) {
            TraceEvent event = loggedUserTraceEvents.get( i );

            builder.append( i == 0 ? "" : "," ).append( URLEncoder.encode( event.eventName, StandardCharsets.UTF_8 ) ).append( ':' ).append( event.severity );
        }

        return builder.toString();
    }
}
