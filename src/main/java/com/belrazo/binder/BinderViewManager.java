/*
 * A single shared instance, reached through getInstance, holds a view handler plus the listeners,
 * adapter, provider and callback that views read through its getters; setViewHandler replaces the
 * handler with one bound to this manager and a key.
 */
package com.belrazo.binder;

import android.view.View;

import com.belrazo.binder.callback.MarkerInterface;
import com.belrazo.binder.callback.StatusCallback;
import com.belrazo.binder.callback.StringBundleListener;

public class BinderViewManager {

    public interface ViewHandler {

    }

    private ViewHandler viewHandler;
    private String key;

    private View.OnClickListener clickListener;

    private static BinderViewManager instance;
    private View.OnClickListener defaultClickListener = null;

    private StringBundleListener adapter;
    private StatusCallback provider;
    private MarkerInterface callback;

    private ViewHandler createHandler(String key) {
        return new BoundViewHandler(this, key);
    }

    /**
     * Double-checked locking: the unsynchronised check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from creating two
     * managers.
     */
    public static BinderViewManager getInstance() {
        if (instance == null) {
            synchronized (BinderViewManager.class) {
                if (instance == null) {
                    instance = new BinderViewManager();
                }
            }
        }

        return instance;
    }

    public StringBundleListener getAdapter() {
        return adapter;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setViewHandler(String key) {
        this.viewHandler = createHandler(key);
    }

    public MarkerInterface getCallback() {
        return callback;
    }

    public View.OnClickListener getDefaultClickListener() {
        return defaultClickListener;
    }

    public StatusCallback getProvider() {
        return provider;
    }

    public String getKey() {
        return key;
    }
}
