/*
 * Callback for objects notified with a DatabaseErrorEvent when a database error occurs.
 */
package com.sybase.asa.common.event;

import java.util.EventListener;

public interface DatabaseErrorListener extends EventListener
{
	void databaseError( DatabaseErrorEvent event );
}
