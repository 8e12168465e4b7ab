package com.belrazo.binder;

import android.os.Bundle;

import java.util.Map;

/**
 * Events of the session (BinderManager) for the app: init done, websocket connected or lost,
 * user state and network changes, presence and group changes, notifications and upload limits.
 * BinderManager delivers them through UiThreadListener, on the main thread.
 */
public interface AppListener {
    void onReady();

    void onConnected();

    void onDisconnected();

    void onProxyAuthorizationFailed();

    void onUserStateChanged(UserState state);

    void onNetworkStateChanged(boolean networkConnected);

    void onUserGroupStatesChanged();

    void onPresenceChanged(Map<String, Boolean> accountidsMap);

    void onUserGroupChanged(Map<String, Object> elements);

    void onNotificationReceived(Bundle notification);

    void onResourceUploadExceedSizeLimitation();

    void onPendingSyncChanged(boolean pendingSync);

    void onAdminChanged(boolean isAdmin);
}
