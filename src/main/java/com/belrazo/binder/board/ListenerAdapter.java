package com.belrazo.binder.board;

/**
 * Passes each event on to the delegate while one is set; setDelegate(null) detaches the caller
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
    public void onMeetAdded(BoardState meet) {
        BinderSourceListener d = delegate;
        if (d != null) d.onMeetAdded(meet);
    }

    @Override
    public void onMeetUpdated(BoardState meet) {
        BinderSourceListener d = delegate;
        if (d != null) d.onMeetUpdated(meet);
    }

    @Override
    public void onMeetRemoved(BoardState meet) {
        BinderSourceListener d = delegate;
        if (d != null) d.onMeetRemoved(meet);
    }

    @Override
    public void onMeetUpdateSuccess() {
        BinderSourceListener d = delegate;
        if (d != null) d.onMeetUpdateSuccess();
    }

    @Override
    public void onMeetUpdateFailed(int code, String message) {
        BinderSourceListener d = delegate;
        if (d != null) d.onMeetUpdateFailed(code, message);
    }

    @Override
    public void onMeetMemberSuccess() {
        BinderSourceListener d = delegate;
        if (d != null) d.onMeetMemberSuccess();
    }

    @Override
    public void onMeetMemberFailed(int code, String message) {
        BinderSourceListener d = delegate;
        if (d != null) d.onMeetMemberFailed(code, message);
    }

    @Override
    public void onMeetScheduled(BoardState meet) {
        BinderSourceListener d = delegate;
        if (d != null) d.onMeetScheduled(meet);
    }

    @Override
    public void onMeetScheduleFailed(BoardState meet, int code, String message) {
        BinderSourceListener d = delegate;
        if (d != null) d.onMeetScheduleFailed(meet, code, message);
    }
}
