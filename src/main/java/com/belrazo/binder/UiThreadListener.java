/*
 * Adapts an AppListener by turning every callback into a posted object. Instead of calling the
 * delegate, each method wraps this adapter and any argument in a new object and hands it to the
 * MainThreadPoster singleton's post. The delegate call is left to that object when it runs.
 */
package com.belrazo.binder;

import android.os.Bundle;

import java.util.Map;

public class UiThreadListener implements AppListener {

    /**
     * Package-private so posted wrappers such as ListenerCallRunnable can read it when they run;
     * the constructor stores its argument unchecked, null included.
     */
    AppListener delegate = null;
    public UiThreadListener(AppListener listener) {
        delegate = listener;
    }
    
    @Override
    public void onReady() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        // The runnable holds this adapter rather than the delegate, so if delegate is reassigned
        // before the runnable runs, the new listener is the one called; the poster is looked up
        // again on every call.
        poster.post(new ListenerCallRunnable(this));
    }

    @Override
    public void onConnected() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new ConnectedTask(this));
    }

    @Override
    public void onDisconnected() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new DisconnectedCallback(this));
    }

    @Override
    public void onProxyAuthorizationFailed() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new ProxyAuthFailedCallback(this));
    }

    @Override
    public void onUserStateChanged(UserState newUserState) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new UserStateCallback(this, newUserState));
    }

    @Override
    public void onNetworkStateChanged(boolean hasNetwork) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new NetworkStatusCallback(this, hasNetwork)); 
    }

    @Override
    public void onUserGroupStatesChanged() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new ContactSyncCallback(this));
    }

    @Override
    public void onPresenceChanged(Map<String, Boolean> map) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new MapUpdateCallback(this, map));
    }

    @Override
    public void onUserGroupChanged(Map<String, Object> map) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new MapEventCallback(this, map));
    }
    
    @Override
    public void onNotificationReceived(Bundle b) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new BundleCallback(this, b));
    }

    @Override
    public void onResourceUploadExceedSizeLimitation() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new ConnectedCallback(this));
    }

    @Override
    public void onPendingSyncChanged(boolean isForeground) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new EmailVerifiedCallback(this, isForeground));
    }

    @Override
    public void onAdminChanged(boolean isAdmin) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new AdminChangedCallback(this, isAdmin));
    }
}
