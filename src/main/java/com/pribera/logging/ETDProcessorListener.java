package com.pribera.logging;

import java.sql.SQLException;

/**
 * Listener for notification of progress in processing ETD events
*/
interface ETDProcessorListener
{
    /**
     * Notification of a SQL exception
     * @param sqlException that caused the processor to fail
     */
    void sqlFailed( SQLException sqlException );

    /**
     * Notification to update the progress indicator with the current progress
     * @param backlogCount is the number of ETD events in the backlog
     * @param backlogSize is the size
     */
    void readingETDBacklog( int backlogCount, int backlogSize );

    /**
     * Notification that the ETD processor is falling behind
     */
    void etdProcessorIsFallingBehind( );
}
