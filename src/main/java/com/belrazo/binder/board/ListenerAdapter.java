package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

import java.util.function.Consumer;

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
        post(d -> d.onMeetAdded(meet));
    }

    @Override
    public void onMeetUpdated(final BoardState meet) {
        post(d -> d.onMeetUpdated(meet));
    }

    @Override
    public void onMeetRemoved(final BoardState meet) {
        post(d -> d.onMeetRemoved(meet));
    }

    @Override
    public void onMeetUpdateSuccess() {
        post(d -> d.onMeetUpdateSuccess());
    }

    @Override
    public void onMeetUpdateFailed(final int code, final String message) {
        post(d -> d.onMeetUpdateFailed(code, message));
    }

    @Override
    public void onMeetMemberSuccess() {
        post(d -> d.onMeetMemberSuccess());
    }

    @Override
    public void onMeetMemberFailed(final int code, final String message) {
        post(d -> d.onMeetMemberFailed(code, message));
    }

    @Override
    public void onMeetScheduled(final BoardState meet) {
        post(d -> d.onMeetScheduled(meet));
    }

    @Override
    public void onMeetScheduleFailed(final BoardState meet, final int code, final String message) {
        post(d -> d.onMeetScheduleFailed(meet, code, message));
    }

    /** Hands the event to the delegate on the main thread, if one is set by then. */
    private void post(Consumer<BinderSourceListener> call) {
        MainThreadPoster.getInstance().post(() -> {
            BinderSourceListener d = delegate;
            if (d != null) call.accept(d);
        });
    }
}
