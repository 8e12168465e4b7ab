/*
 * Timer task that, when it expires, asks the connection to reconnect for the reason given at
 * construction, passing true as the second argument.
 */
package com.belrazo.binder.reactor;

class DisconnectTask extends ScheduledTask {

    final BaseConnection connection;

    DisconnectTask(BaseConnection connection, String name, long interval, int runs,
            BaseConnection.ConnectionState reason) {
        super(name, interval, runs);
        this.connection = connection;
        this.reason = reason;

    }

    final BaseConnection.ConnectionState reason;

    @Override
    public void run() {
        connection.reconnect(reason, true);
    }
}
