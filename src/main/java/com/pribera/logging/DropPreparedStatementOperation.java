package com.pribera.logging;

import java.io.IOException;

/**
 * This class stores information about a DROP PREPARED STATEMENT operation that appears
 * in SQLA logs
 */
class DropPreparedStatementOperation extends Operation
{
    @Override
    protected OperationType getOperationType( )
    {
        return OperationType.DROP_PREPARED_STATEMENT;
    }

    /**
     * Object constructor
     *
     * @param operations the owning operations container
     * @param startTime start time of the operation
     * @param statementHandle prepare/execute correlation
     * @param prepareStatementOperation matching prepare statement operation. Used for name display purposes.
     * This value may be null; <code>getPrepareStatementOperation</code> will then look it up.
     */
    DropPreparedStatementOperation( Operations operations, long startTime, long statementHandle,
                                    PrepareStatementOperation prepareStatementOperation )
    {
        // The prepare operation may be null here; getPrepareStatementOperation looks it up later
        // and caches what it finds.
        super( operations, startTime, 0 );
        _statementHandle = statementHandle;
        _prepareStatementOperation = prepareStatementOperation;
    }

    /**
     * Cache the matching prepare statement so we do not have to search for it every time we display this
     * drop operation.
     */
    private PrepareStatementOperation _prepareStatementOperation;

    /**
     * Prepare/execute correlation id
     */
    private long _statementHandle;

    /**
     * Used for serialization
     *
     * @param objectWriter
     * @throws IOException
     */
    protected void serialize( ObjectWriter objectWriter )
        throws IOException
    {
        super.serialize( objectWriter );
        // Written after the base fields. The deserializing constructor must read the values back
        // in this same order. The cached prepare operation is never written, so it is looked up
        // again after reading.
        objectWriter.writeLong( _statementHandle );
    }

    /**
     * Constructor used for deserialization
     *
     * @param objectReader
     * @throws IOException
     */
    DropPreparedStatementOperation( ObjectReader objectReader )
        throws IOException
    {
        super( objectReader );
        _statementHandle = objectReader.readLong( );

        // Re-resolve the matching prepare now, because serialize stores only the handle and not
        // the prepare operation itself.
        getPrepareStatementOperation( );
    }

    /**
     * Provide access to the statement identifier tying the prepare and execute operations together
     *
     * @return a long value
     */
    long getStatementHandle( )
    {
        return _statementHandle;
    }

    /**
     * Find the prepare statement matching this drop statement. Find it if it wasn't already
     * provided to this class on construction.
     *
     * @return a prepare operation. May be null if unknown.
     */
    PrepareStatementOperation getPrepareStatementOperation( )
    {
        // A found prepare is cached and never searched for again. While none is found, each call
        // searches again. No search is made while the connection id is -1.
        if( _prepareStatementOperation == null && _connectionID != -1 )
        {
            // Look up the last operation logged for this statement handle; it is used
            // only if it is the prepare operation with the same identifier
            Operation lastOperation =
                _operations.getLastOperationForStatementHandle( _connectionID, _statementHandle );
            // Only a prepare operation counts. If the last operation for the handle is any other
            // kind, nothing is cached.
            if( lastOperation != null && lastOperation instanceof PrepareStatementOperation )
            {
                _prepareStatementOperation = (PrepareStatementOperation)lastOperation;
            }
        }

        return _prepareStatementOperation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getTitleText( )
    {
        String sql;

        // It should show the SQL submitted. Get it from the matching PREPARE.
        getPrepareStatementOperation( );
        // With no matching prepare, the title shows the bundle's unknown value in place of the
        // SQL.
        if( _prepareStatementOperation != null )
        {
            sql = OperationRenderer.formatSQLForTitle( _prepareStatementOperation.getSQL( ) );
        }
        else
        {
            sql = _bundle.get( "UNKNOWN_VALUE" );
        }

        return _bundle.get( "DROP_PREPARED_STATEMENT_OPERATION_TITLE", sql );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getName( )
    {
        return _bundle.get( "DROP_PREPARED_STATEMENT_OPERATION_NAME" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString( )
    {
        return "Drop Prepared Statement: " + super.getToStringText( ) +
            ",handle=" + _statementHandle;
    }
}
