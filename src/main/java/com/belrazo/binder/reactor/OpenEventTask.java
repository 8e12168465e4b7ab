/*
 * Reactor event that reports an opened socket to the connection, which ignores it unless the
 * callback is still current.
 */
package com.belrazo.binder.reactor;

class OpenEventTask extends NamedTask
{
	final WebSocketCallback callback;

	OpenEventTask(WebSocketCallback callback,String name)
	{
		super(name);
		this.callback = callback;
	}
 
	@Override
	public void dispatch()
	{
		this.callback.connection.onConnect(BaseConnection.ConnectionState.OPEN,this.callback);
	}
}
