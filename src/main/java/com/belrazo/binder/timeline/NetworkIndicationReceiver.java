package com.belrazo.binder.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the network status broadcast: while the connection is down the timeline shows its
 * updating indicator.
 */
class NetworkIndicationReceiver extends BroadcastReceiver {
    final TimelineFragment fragment;

    NetworkIndicationReceiver(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = intent.getBooleanExtra("network_connected", false);
        fragment.setNetworkIndicator(!connected);
    }
}
