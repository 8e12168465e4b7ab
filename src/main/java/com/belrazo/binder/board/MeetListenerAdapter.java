package com.belrazo.binder.board;

/**
 * Passes every LiveMeetListener call on to the listener it wraps. MeetSession keeps this adapter
 * as its listener, so cleanup can detach the caller's listener with setListener(null) while the
 * session still holds a non-null listener; calls made after that reach no one.
 */
public class MeetListenerAdapter implements LiveMeetListener {

    private volatile LiveMeetListener listener;

    public MeetListenerAdapter(LiveMeetListener listener) {
        this.listener = listener;
    }

    public void setListener(LiveMeetListener listener) {
        this.listener = listener;
    }

    public LiveMeetListener getListener() {
        return listener;
    }

    @Override
    public void onMeetingStopped() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetingStopped();
        }
    }

    @Override
    public void onMeetingStopFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetingStopFailed(code, message);
        }
    }

    @Override
    public void onMeetJoined() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetJoined();
        }
    }

    @Override
    public void onMeetLeft() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetLeft();
        }
    }

    @Override
    public void onMeetReconnecting() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetReconnecting();
        }
    }

    @Override
    public void onMeetReconnected() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetReconnected();
        }
    }

    @Override
    public void onMeetEnded() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetEnded();
        }
    }

    @Override
    public void onMeetPaused() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetPaused();
        }
    }

    @Override
    public void onMeetResumed() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetResumed();
        }
    }

    @Override
    public void onMuteStateChanged() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMuteStateChanged();
        }
    }

    @Override
    public void onMeetUnmuted() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetUnmuted();
        }
    }

    @Override
    public void onPageStateChanged(PageItem page, BinderTypes.PageState state) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageStateChanged(page, state);
        }
    }

    @Override
    public void onContentStateChanged(PageItem page, BinderTypes.ContentState state, long progress) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onContentStateChanged(page, state, progress);
        }
    }

    @Override
    public void onEntryAdded(BoardEntry entry) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onEntryAdded(entry);
        }
    }

    @Override
    public void onBinderKindChanged(BinderTypes.BinderKind kind) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBinderKindChanged(kind);
        }
    }

    @Override
    public void onSessionStateChanged(BinderTypes.SessionState state) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onSessionStateChanged(state);
        }
    }

    @Override
    public void onAttendeeEvent(String email, String name, long duid, String doid) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAttendeeEvent(email, name, duid, doid);
        }
    }

    @Override
    public void onDesktopShareConfCreated(String id, String address, String sharerEmail, String token, long port) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDesktopShareConfCreated(id, address, sharerEmail, token, port);
        }
    }

    @Override
    public void onMuteChanged(boolean muted) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMuteChanged(muted);
        }
    }

    @Override
    public void onRequestFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRequestFailed(code, message);
        }
    }

    @Override
    public void onBoardStateChanged(BoardState board) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBoardStateChanged(board);
        }
    }

    @Override
    public void onEntryRemoved(BoardEntry entry) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onEntryRemoved(entry);
        }
    }

    @Override
    public void onAttendeeLeft(String email, String name, long duid, String doid) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAttendeeLeft(email, name, duid, doid);
        }
    }

    @Override
    public void onDesktopShareConfEnded(String id, String address, String email, String token, long port) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDesktopShareConfEnded(id, address, email, token, port);
        }
    }

    @Override
    public void onSessionFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onSessionFailed(code, message);
        }
    }

    @Override
    public void onPageProgress(PageItem page, long attempt, long total) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageProgress(page, attempt, total);
        }
    }

    @Override
    public void onEntryChanged(BoardEntry entry) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onEntryChanged(entry);
        }
    }

    @Override
    public void onAttendeeJoined(String email, String name, long duid, String doid) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAttendeeJoined(email, name, duid, doid);
        }
    }

    @Override
    public void onLoadFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onLoadFailed(code, message);
        }
    }

    @Override
    public void onAttendeeUpdated(String email, String name, long duid, String doid) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAttendeeUpdated(email, name, duid, doid);
        }
    }

    @Override
    public void onShareFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onShareFailed(code, message);
        }
    }

    @Override
    public void onPageSelected(PageItem page) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageSelected(page);
        }
    }

    @Override
    public void onAudioRouteChanged(String audioRoute) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAudioRouteChanged(audioRoute);
        }
    }

    @Override
    public void onConnectFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onConnectFailed(code, message);
        }
    }

    @Override
    public void onPageDeselected(PageItem page) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageDeselected(page);
        }
    }

    @Override
    public void onNetworkChanged(String type) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onNetworkChanged(type);
        }
    }

    @Override
    public void onHangupFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onHangupFailed(code, message);
        }
    }

    @Override
    public void onMeetPrepared() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetPrepared();
        }
    }

    @Override
    public void onMeetingStopping() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetingStopping();
        }
    }

    @Override
    public void onSessionEnded3() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onSessionEnded3();
        }
    }

    @Override
    public void onSessionStarted() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onSessionStarted();
        }
    }

    @Override
    public void onMeetCleanup() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetCleanup();
        }
    }

    @Override
    public void onMeetStoped() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetStoped();
        }
    }

    @Override
    public void onMeetRestarted() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetRestarted();
        }
    }

    @Override
    public void onRestartFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRestartFailed(code, message);
        }
    }

    @Override
    public void onMeetStateSynced() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetStateSynced();
        }
    }

    @Override
    public void onSyncFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onSyncFailed(code, message);
        }
    }

    @Override
    public void onMeetLocked() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetLocked();
        }
    }

    @Override
    public void onLockFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onLockFailed(code, message);
        }
    }

    @Override
    public void onMeetUnlocked() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetUnlocked();
        }
    }

    @Override
    public void onUnlockFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onUnlockFailed(code, message);
        }
    }

    @Override
    public void onMeetRecording() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetRecording();
        }
    }

    @Override
    public void onInviteToLiveShareFailed2(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onInviteToLiveShareFailed2(code, message);
        }
    }

    @Override
    public void onAudioMuteUnMuteByHostSuccess2() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAudioMuteUnMuteByHostSuccess2();
        }
    }

    @Override
    public void onWaitFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onWaitFailed(code, message);
        }
    }

    @Override
    public void onSetPresenterFailed2(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onSetPresenterFailed2(code, message);
        }
    }

    @Override
    public void onPresenterChanged() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPresenterChanged();
        }
    }

    @Override
    public void onAudioMuteUnMuteByHostFailed2(int errorcode, String errmsg) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAudioMuteUnMuteByHostFailed2(errorcode, errmsg);
        }
    }

    @Override
    public void onPresenterCleared() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPresenterCleared();
        }
    }

    @Override
    public void onLiveStarted() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onLiveStarted();
        }
    }

    @Override
    public void onLiveFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onLiveFailed(code, message);
        }
    }
}
