/*
 * Manager whose connection is built by the owning client, so the client decides which connection
 * type is used.
 */
package com.belrazo.binder.reactor;

class DefaultConnectionManager extends ConnectionManager {
    final XeBinderClient client;

    DefaultConnectionManager(XeBinderClient client, long timeout) {
        super(timeout);
        this.client = client;
        // Created here, not in the super constructor, because createConnection reads client, which
        // is only set on the line above.
        this.connection = createConnection();
    }

    @Override
    protected BaseConnection createConnection() {
        return this.client.newConnection();
    }
}
