/*
 * Timer task whose every expiry sends a ping through the WebSocketClient it was built with.
 */
package com.belrazo.binder.reactor;

class PingTask extends ScheduledTask {

    final WebSocketClient client;

    PingTask(WebSocketClient client, String name, long interval, int runs) {
        super(name, interval, runs);
        this.client = client;
    }

    @Override
    public void run() {
        client.sendPing();
    }
}
