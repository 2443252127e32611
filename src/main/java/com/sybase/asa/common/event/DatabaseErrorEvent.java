/*
 * Event object that carries the exception from a database operation together with the object that
 * reported it.
 */
package com.sybase.asa.common.event;

import java.util.EventObject;

public class DatabaseErrorEvent extends EventObject
{
	public DatabaseErrorEvent( Object source, Exception exception )
	{
		super( source );
		_exception = exception;
	}

	public Exception getException( )
	{
		return _exception;
	}

	// - private fields ------------------------------------------------------------

	private Exception _exception;	
}
