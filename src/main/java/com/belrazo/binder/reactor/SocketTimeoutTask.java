/*
 * Scheduled task that signals a socket timeout when it fires, doing nothing if the socket has no
 * listener.
 */
package com.belrazo.binder.reactor;

class SocketTimeoutTask extends ScheduledTask
{
	final WebSocketClient socket;

	SocketTimeoutTask(WebSocketClient socket,String name, long delay, int repeatCount)
	{
		super(name, delay, repeatCount);
		this.socket=socket;
	}

	@Override
	public void run()
	{
		
		if (this.socket.listener!=null)
			socket.listener.onTimeout();
	}
}
