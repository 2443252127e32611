package com.pribera.logging;

/*
* A wrapper for any exception encountered during extended trace data
* processing.
*/
@SuppressWarnings("ThrowableResultIgnored")
class ETDProcessorException extends Exception
{
    /**
     * A checked exception, so callers must handle or declare ETD processing failures.
     */
    ETDProcessorException( String message )
    {
        super( message );
    }

    ETDProcessorException( String message, Throwable cause )
    {
        super( message, cause );
    }

    ETDProcessorException( Throwable cause )
    {
        super( cause );
    }
}
