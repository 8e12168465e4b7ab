/*
 * Relays StatusListener callbacks to a delegate through MainThreadPoster. Each callback posts a
 * Runnable that calls the same-named method on the delegate, provided a delegate is still set when
 * it runs. There is no setter here, so after construction only package code that assigns the field
 * can change the delegate.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

public class BinderListenerForwarder implements StatusListener {
    StatusListener delegate = null;

    public BinderListenerForwarder(StatusListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onFailure(int code, String message) {
        if (delegate != null) {
            // With a null delegate nothing is posted at all. The error code and message are
            // captured now for the later call.
            MainThreadPoster.getInstance().post(new NotifyErrorA(this, code, message));
        }
    }

    @Override
    public void onItemReceived(BoardEntry entry) {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyInfoA(this, entry));
        }
    }

    @Override
    public void onItemRemoved(BoardEntry entry) {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyInfoB(this, entry));
        }
    }

    @Override
    public void onStart() {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyVoidAFromSink(this));
        }
    }

    @Override
    public void onStop() {
        if (delegate != null) {
            MainThreadPoster.getInstance().post(new NotifyVoidBFromSink(this));
        }
    }
}
