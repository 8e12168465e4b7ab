/*
 * Reactor event behind connect: stops the current socket, letting an open one close after a delay,
 * then reconnects immediately.
 */
package com.belrazo.binder.reactor;

/**
 * Implements the initialization of connection
 * 
 */
class StartInitTask extends NamedTask
{
	final BaseConnection connection;

	StartInitTask(BaseConnection connection,String name)
	{
		super(name);
		this.connection = connection;
	}
  
	@Override
	public void dispatch()
	{
		// Passing false means a socket that is still open is closed by a delayed task rather than
		// now.
		this.connection.stopReconnect(BaseConnection.ConnectionState.OPEN,false);
		this.connection.reconnect(BaseConnection.ConnectionState.OPEN,true);
	}
}
