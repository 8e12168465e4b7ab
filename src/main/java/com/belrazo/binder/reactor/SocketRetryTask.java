/*
 * Scheduled task that, when run, reports a timeout to the socket's listener if one is set.
 */
package com.belrazo.binder.reactor;

class SocketRetryTask extends ScheduledTask
{
	final WebSocketClient socket;

	SocketRetryTask(WebSocketClient socket, String name,long delay, int repeatCount)
	{
		super(name, delay, repeatCount);
		this.socket=socket;
	}

	@Override
	public void run()
	{
		if (this.socket.listener!=null)
			this.socket.listener.onTimeout();
	}
}
