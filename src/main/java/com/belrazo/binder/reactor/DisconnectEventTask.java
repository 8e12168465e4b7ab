/*
 * Reactor event that reports a lost link to the connection as an ERROR disconnect, tagged with the
 * callback of the affected socket.
 */
package com.belrazo.binder.reactor;

class DisconnectEventTask extends NamedTask
{
	final WebSocketCallback callback;

	DisconnectEventTask(WebSocketCallback callback,String name)
	{
		super(name);
		this.callback = callback;
	}
  
	@Override
	public void dispatch()
	{
		this.callback.connection.onDisconnect(BaseConnection.ConnectionState.ERROR,this.callback);
	}
}
