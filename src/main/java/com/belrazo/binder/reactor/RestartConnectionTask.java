/*
 * Reactor event that restarts a manager's connection: stops it at once with reason CLOSE, then
 * reconnects immediately with state OPEN.
 */
package com.belrazo.binder.reactor;

class RestartConnectionTask extends NamedTask
{
	final ConnectionManager manager;

	RestartConnectionTask(ConnectionManager manager,String name)
	{
		super(name);
		this.manager = manager;
	}
 
	@Override
	public void dispatch()
	{
		// manager.connection must be set here; ConnectionManager.restart only posts this task when
		// it is non-null.
		this.manager.connection.stopReconnect(BaseConnection.ConnectionState.CLOSE,true);
		this.manager.connection.reconnect(BaseConnection.ConnectionState.OPEN,true);
	}
}
