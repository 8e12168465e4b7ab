package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

/**
 * Passes each event on to the delegate, on the main thread, while one is set; setDelegate(null) detaches the caller
 * without dropping the adapter.
 */
class ListenerAdapter implements BinderSourceListener {
    private volatile BinderSourceListener delegate;

    ListenerAdapter(BinderSourceListener delegate) {
        this.delegate = delegate;
    }

    void setDelegate(BinderSourceListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onMeetAdded(final BoardState meet) {
        MainThreadPoster.getInstance().post(() -> {
            BinderSourceListener d = delegate;
            if (d != null) d.onMeetAdded(meet);
        });
    }

    @Override
    public void onMeetUpdated(final BoardState meet) {
        MainThreadPoster.getInstance().post(() -> {
            BinderSourceListener d = delegate;
            if (d != null) d.onMeetUpdated(meet);
        });
    }

    @Override
    public void onMeetRemoved(final BoardState meet) {
        MainThreadPoster.getInstance().post(() -> {
            BinderSourceListener d = delegate;
            if (d != null) d.onMeetRemoved(meet);
        });
    }

    @Override
    public void onMeetUpdateSuccess() {
        MainThreadPoster.getInstance().post(() -> {
            BinderSourceListener d = delegate;
            if (d != null) d.onMeetUpdateSuccess();
        });
    }

    @Override
    public void onMeetUpdateFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            BinderSourceListener d = delegate;
            if (d != null) d.onMeetUpdateFailed(code, message);
        });
    }

    @Override
    public void onMeetMemberSuccess() {
        MainThreadPoster.getInstance().post(() -> {
            BinderSourceListener d = delegate;
            if (d != null) d.onMeetMemberSuccess();
        });
    }

    @Override
    public void onMeetMemberFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            BinderSourceListener d = delegate;
            if (d != null) d.onMeetMemberFailed(code, message);
        });
    }

    @Override
    public void onMeetScheduled(final BoardState meet) {
        MainThreadPoster.getInstance().post(() -> {
            BinderSourceListener d = delegate;
            if (d != null) d.onMeetScheduled(meet);
        });
    }

    @Override
    public void onMeetScheduleFailed(final BoardState meet, final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            BinderSourceListener d = delegate;
            if (d != null) d.onMeetScheduleFailed(meet, code, message);
        });
    }
}
