/*
 * Connection that, besides the base handling, passes subscription data responses to the client's
 * contact manager.
 */
package com.belrazo.binder.reactor;

import com.belrazo.binder.BinderManager;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseType;

class SubscriptionAwareConnection extends BaseConnection {
    final XeBinderClient client;

    SubscriptionAwareConnection(XeBinderClient client, BinderManager server) {
        super(server);
        this.client = client;
    }

    @Override
    public void handleResponse(Response response, WebSocketCallback callback) {
        // The base handling returns early for subscription data without touching pending
        // transactions, so such responses are delivered only here.
        super.handleResponse(response, callback);

        // Skipped when the client has no server set.
        if ((response.getResponseType() == ResponseType.RESPONSE_SUBSCRIPTION_DATA) && (client.server != null)) {
            client.server.getContactManager().handleEvent(response);
        }
    }
}
