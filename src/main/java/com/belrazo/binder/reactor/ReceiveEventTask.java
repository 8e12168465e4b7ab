/*
 * Reactor event carrying one parsed response from a socket callback to the connection, so the
 * connection handles it inside the reactor together with its other events.
 */
package com.belrazo.binder.reactor;

import com.belrazo.proto.BelrazoMessages.Response;

class ReceiveEventTask extends NamedTask
{
	final WebSocketCallback callback;
	final Response response;

	ReceiveEventTask(WebSocketCallback callback,String name, Response response)
	{
		super(name);
		this.callback = callback;
		this.response = response;
	}

	@Override
	public void dispatch()
	{
		this.callback.connection.onMessage(this.response,this.callback);
	}
}
