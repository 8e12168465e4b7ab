/*
 * Scheduled task that disconnects one socket after a delay; stopReconnect uses it so an open
 * socket is closed a minute later instead of at once.
 */
package com.belrazo.binder.reactor;

class DelayedDisconnectTask extends ScheduledTask
{
	final BaseConnection connection;
	final BaseConnection.ConnectionState reason;
	WebSocketClient socket;

	DelayedDisconnectTask(BaseConnection connection,String name,long delay, int repeatCount, BaseConnection.ConnectionState reason)
	{
		super(name, delay, repeatCount);
		this.connection = connection;
		this.reason = reason;
		// Captures the socket current at construction, so a later reconnect that replaces
		// connection.socket does not change which socket this task closes.
		this.socket = connection.socket;
	}
 
	@Override
	public void run()
	{
		// The sockets vector is shared with close and reconnect, which change it under the same
		// lock.
		synchronized (this.connection.sockets)
		{
			this.connection.sockets.remove(this.socket);
		}

		BaseConnection.logger.info("delayed stopReconnect, websocket=" + this.socket + ", total=" + this.connection.sockets.size());
		this.socket.disconnect(this.reason);
	}
}
