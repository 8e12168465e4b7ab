/*
 * Reactor event that forwards a pong, letting the connection refresh its last-receive time when
 * the callback is current.
 */
package com.belrazo.binder.reactor;

class PongEventTask extends NamedTask
{
	final WebSocketCallback callback;

	PongEventTask(WebSocketCallback callback,String name)
	{
		super(name);
		this.callback = callback;
	}

	@Override
	public void dispatch()
	{ 
		this.callback.connection.onPong(this.callback);
	}
}
