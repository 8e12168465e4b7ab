/*
 * Reactor event behind forceConnect: drops the current socket at once, then reconnects immediately
 * without waiting for the reconnect delay.
 */
package com.belrazo.binder.reactor;

/**
 * Implements the initialization of connection
 * 
 */
class ForceStartInitTask extends NamedTask
{
	final BaseConnection connection;

	ForceStartInitTask(BaseConnection connection,String name)
	{
		super(name);
		this.connection = connection;
	}
  
	@Override
	public void dispatch()
	{
		// Passing true disconnects the socket now, where StartInitTask passes false and lets an
		// open socket close after a delay.
		this.connection.stopReconnect(BaseConnection.ConnectionState.OPEN,true);
		this.connection.reconnect(BaseConnection.ConnectionState.OPEN,true);
	}
}
