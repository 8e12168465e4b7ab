package com.belrazo.binder.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.binder.BinderManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the device's connectivity for the session: isAvailable answers from the last state
 * seen, and each change of that state is passed to BinderManager.onNetworkStateChanged.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectivityChecker.class);

    private final BinderManager manager;
    private volatile boolean available = false;
    private boolean registered = false;

    public ConnectivityChecker(BinderManager manager) {
        this.manager = manager;
    }

    /**
     * Reads the current state and starts following changes.
     */
    public void register(Context context) {
        if (context == null || registered) {
            return;
        }
        available = readState(context);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public void unregister(Context context) {
        if (context == null || !registered) {
            return;
        }
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            LOG.warn("unregister(), not registered", e);
        }
        registered = false;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean now = readState(context);
        if (now != available) {
            available = now;
            if (manager != null) {
                manager.onNetworkStateChanged(now);
            }
        }
    }

    private static boolean readState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
