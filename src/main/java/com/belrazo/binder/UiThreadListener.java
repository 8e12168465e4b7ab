package com.belrazo.binder;

import android.os.Bundle;

import java.util.Map;

/**
 * Forwards each AppListener event by posting a runnable through MainThreadPoster, so the wrapped
 * delegate is not called on the caller's thread. Each method builds its own runnable and posts it.
 */
public class UiThreadListener implements AppListener {

    /**
     * Package-private so the posted runnables can reach the wrapped listener.
     */
    AppListener delegate = null;
    public UiThreadListener(AppListener listener) {
        delegate = listener;
    }
    
    @Override
    public void onStart() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new ListenerCallRunnable(this));
    }

    @Override
    public void onStop() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new ConnectedTask(this));
    }

    @Override
    public void onPause() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new DisconnectedCallback(this));
    }

    @Override
    public void onResume() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new ProxyAuthFailedCallback(this));
    }

    @Override
    public void onUserStateChanged(UserState newUserState) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        // The new state is handed over at posting time together with this listener.
        poster.post(new UserStateCallback(this, newUserState));
    }

    @Override
    public void onNetworkChanged(boolean hasNetwork) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new NetworkStatusCallback(this, hasNetwork)); 
    }

    @Override
    public void onSessionExpired() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new ContactSyncCallback(this));
    }

    @Override
    public void onBooleanMap(Map<String, Boolean> map) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new MapUpdateCallback(this, map));
    }

    @Override
    public void onObjectMap(Map<String, Object> map) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new MapEventCallback(this, map));
    }
    
    @Override
    public void onBundle(Bundle b) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new BundleCallback(this, b));
    }

    @Override
    public void onFinish() {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new ConnectedCallback(this));
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        final MainThreadPoster poster = MainThreadPoster.getInstance();
        poster.post(new EmailVerifiedCallback(this, isForeground));
    }
}
