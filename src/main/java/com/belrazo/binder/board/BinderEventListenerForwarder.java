/*
 * Relays each UserEventListener callback to a delegate listener through the MainThreadPoster
 * singleton. Each callback packs its arguments into a small Runnable and posts it. When the poster
 * runs that Runnable, it calls the delegate method with the same name. The delegate is checked
 * twice: once before posting and again inside the Runnable when it runs. So a delegate that is
 * cleared with setDelegate(null) in between receives nothing.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

import java.util.Map;

public class BinderEventListenerForwarder implements UserEventListener {
    /**
     * Package-visible so the posted Runnables read it through owner.delegate when they run instead
     * of keeping their own copy. While it is null, every callback is dropped.
     */
    UserEventListener delegate = null;

    /**
     * A null delegate is accepted. Every callback then posts nothing until setDelegate supplies
     * one.
     */
    public BinderEventListenerForwarder(UserEventListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onReset() {
        if (delegate != null) {
            // The check here only avoids building and posting a Runnable when no one is listening.
            // The Runnable checks again because the delegate may change before it runs.
            MainThreadPoster.getInstance().post(new NotifyVoidAFromListener(this));
        }
    }

    @Override
    public void onClear() {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyVoidBFromListener(this));
        }
    }

    @Override
    public void onItemAdded(int code, String message) {
        if (delegate != null) {
            // The code and message are stored in the Runnable now, so the delegate later gets the
            // values from this call, not from any later one.
            MainThreadPoster.getInstance().post(new NotifyCodeMessageA(this, code, message));
        }
    }

    @Override
    public void onRefresh() {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyVoidCFromListener(this));
        }
    }

    @Override
    public void onItemRemoved(int code, String message) {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyCodeMessageB(this, code, message));
        }
    }

    @Override
    public void onSync() {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyVoidDFromListener(this));
        }
    }

    @Override
    public void onItemChanged(int code, String message) {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyCodeMessageC(this, code, message));
        }
    }

    @Override
    public void onDone() {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyVoidNFromListener(this));
        }
    }

    @Override
    public void onItemMoved(int code, String message) {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyCodeMessageD(this, code, message));
        }
    }

    @Override
    public void onCountsLoaded(Map<String, Long> map) {
        if (delegate != null) {
            // Only the map reference is passed on, since NotifyValuesA stores it as given. Any
            // change the caller makes to the map before the Runnable runs is what the delegate
            // sees.
            MainThreadPoster.getInstance().post(new NotifyValuesA(this, map));
        }
    }

    @Override
    public void onItemHidden(int code, String message) {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyCodeMessageE(this, code, message));
        }
    }

    @Override
    public void onCountsUpdated(Map<String, Long> map) {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyValuesB(this, map));
        }
    }

    @Override
    public void onItemShown(int code, String message) {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyCodeMessageF(this, code, message));
        }
    }

    @Override
    public void onItemPinned(int code, String message) {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyCodeMessageG(this, code, message));
        }
    }

    @Override
    public void onCountsChanged(Map<String, Long> map) {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyValuesC(this, map));
        }
    }

    /**
     * Changing the delegate also redirects callbacks that were posted but have not run yet,
     * because each Runnable reads owner.delegate only when it runs.
     */
    public void setDelegate(UserEventListener delegate) {
        this.delegate = delegate;
    }
}
