/*
 * Read-timeout check: copies the socket's newer receive time into the connection. If nothing has
 * arrived for more than 60 s, it stops and restarts the connection with READ_TIMEOUT.
 */
package com.belrazo.binder.reactor;

class ReceiveTimeoutTask extends ScheduledTask {

    final BaseConnection connection;

    ReceiveTimeoutTask(BaseConnection connection, String name, long interval, int runs) {
        super(name, interval, runs);
        this.connection = connection;
    }

    @Override
    public void run() {
        // update lastRecvTime to BaseConnection
        if (connection.socket != null) {
            long lastRecvTime = connection.socket.getLastReceiveTime();
            // The value only moves forward, so a socket reporting 0 or an older time cannot lower
            // it.
            if (lastRecvTime > connection.lastReceiveTime) {
                connection.lastReceiveTime = lastRecvTime;
            }
        }

        long interval = System.currentTimeMillis() - connection.lastReceiveTime;
        // Example: a last receive 61000 ms ago gives interval 61000 > 60000, so it reconnects;
        // exactly 60000 does not.
        if (interval > 60000L) {
            BaseConnection.logger.error("CheckLastRecv, interval=" + interval);
            connection.stopReconnect(BaseConnection.ConnectionState.READ_TIMEOUT, false);
            connection.reconnect(BaseConnection.ConnectionState.READ_TIMEOUT, false);
        }
    }
}
