/*
 * Receives Wi-Fi broadcasts and forwards connect and disconnect transitions of the network state
 * to one optional listener. It passes NetworkInfo.getExtraInfo() as the SSID argument. CONNECTING
 * states are only logged, and Wi-Fi radio on/off and signal-strength broadcasts produce no
 * callback. The filter from createIntentFilter subscribes only to network-state changes, so the
 * other branches run only when the receiver is registered with a broader filter.
 */
package com.belrazo.binder.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkStateReceiver.class.getSimpleName();
    private static Logger logger = LoggerFactory.getLogger(NetworkStateReceiver.class);

    public interface NetworkStateListener {
        public void onNetworkDisconnected(String networkSSID);

        public void onNetworkConnected(String networkSSID);
    }

    /**
     * May be null; each callback is guarded.
     */
    NetworkStateListener listener;

    public NetworkStateReceiver(NetworkStateListener _listener) {
        listener = _listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Branches are chosen by action string; an intent with no action matches none of them and
        // is ignored.
        if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
            // signal strength changes are ignored
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Without the NetworkInfo extra there is no state to act on, so the broadcast is
            // dropped.
            if (networkInfo == null)
                return;
            // States other than DISCONNECTED, CONNECTING and CONNECTED, such as SUSPENDED or
            // DISCONNECTING, fall through with no effect.
            if (NetworkInfo.State.DISCONNECTED.equals(networkInfo.getState())) {
                logger.warn("{} NETWORK_STATE_CHANGED_ACTION disconnected {}", TAG, networkInfo.getExtraInfo());
                if (listener != null) {
                    listener.onNetworkDisconnected(networkInfo.getExtraInfo());
                }
            } else if (NetworkInfo.State.CONNECTING.equals(networkInfo.getState())) {
                logger.warn("{} NETWORK_STATE_CHANGED_ACTION connecting {}", TAG, networkInfo.getExtraInfo());
            } else if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                logger.warn("{} NETWORK_STATE_CHANGED_ACTION CONNECTED {}", TAG, networkInfo.getExtraInfo());
                if (listener != null) {
                    listener.onNetworkConnected(networkInfo.getExtraInfo());
                }
            }

        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // If the extra is absent, the state defaults to WIFI_STATE_DISABLED and is logged as
            // disabled; this branch only logs.
            int state = intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLED);
            if (state == WifiManager.WIFI_STATE_DISABLED) {
                logger.debug(TAG, "WIFI_STATE_DISABLED");
            } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                logger.debug(TAG, "WIFI_STATE_ENABLED");
            }
        }
    }

    /**
     * Create a filter for the broadcast receiver to listen to wifi network state changes
     *
     * @return the intent filter
     */
    public static IntentFilter createIntentFilter() {
        // Only NETWORK_STATE_CHANGED_ACTION is added, which matches the one branch that calls the
        // listener.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return filter;
    }
}
