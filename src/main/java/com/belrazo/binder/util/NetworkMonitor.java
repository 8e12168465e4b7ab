package com.belrazo.binder.util;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the device's connectivity. Every change is reported to the listeners with
 * onSessionRefresh; a change that brings the network back is reported with createAdapter as well.
 * init must run once, from the application, before getInstance.
 */
public class NetworkMonitor extends BroadcastReceiver {
    private static final Logger LOG = LoggerFactory.getLogger(NetworkMonitor.class);

    public interface NetworkListener {
        /** The connectivity changed. */
        void onSessionRefresh();

        /** The network is available again. */
        void createAdapter();
    }

    private static NetworkMonitor instance;

    private final Application application;
    private final List<NetworkListener> listeners = new CopyOnWriteArrayList<NetworkListener>();
    private boolean connected;

    private NetworkMonitor(Application application) {
        this.application = application;
        this.connected = isConnected(application);
    }

    public static synchronized void init(Application application) {
        if (instance == null) {
            instance = new NetworkMonitor(application);
            application.registerReceiver(instance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Null before init.
     */
    public static synchronized NetworkMonitor getInstance() {
        return instance;
    }

    public void addListener(NetworkListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean nowConnected = isConnected(application);
        boolean restored = nowConnected && !connected;
        connected = nowConnected;
        LOG.info("onReceive(), connected=" + nowConnected);
        for (NetworkListener listener : listeners) {
            listener.onSessionRefresh();
            if (restored) {
                listener.createAdapter();
            }
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
