/*
 * Sends in-process LocalBroadcastManager broadcasts for three user states (none, online and
 * offline), each an action with no extras, and builds a filter that receivers use to hear them.
 */
package com.belrazo.binder.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class UserStateBroadcast {
	
	public static void sendUserStateNone(Context context) {
        Intent intent = new Intent("com.belrazo.binder.service.user_state_none");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void sendUserStateOnline(Context context) {
        Intent intent = new Intent("com.belrazo.binder.service.user_state_online");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void sendUserStateOffline(Context context) {
        Intent intent = new Intent("com.belrazo.binder.service.user_state_offline");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * returns a new IntentFilter for the user state and logout actions
	 */
	public static IntentFilter createFilter() {
        // Each call builds a new filter, so receivers never share one instance.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrazo.binder.service.user_state_none");
        filter.addAction("com.belrazo.binder.service.user_state_offline");
        filter.addAction("com.belrazo.binder.service.user_state_online");
        // The filter also matches a logout action that no method here sends.
        filter.addAction("com.belrazo.binder.service.user_logout");
        return filter;
    }
}
