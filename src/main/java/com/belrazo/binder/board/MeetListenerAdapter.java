package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

/**
 * Passes every LiveMeetListener call on to the listener it wraps, on the main thread. MeetSession keeps this adapter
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
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetingStopped();
            }
        });
    }

    @Override
    public void onMeetingStopFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetingStopFailed(code, message);
            }
        });
    }

    @Override
    public void onMeetJoined() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetJoined();
            }
        });
    }

    @Override
    public void onMeetLeft() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetLeft();
            }
        });
    }

    @Override
    public void onMeetReconnecting() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetReconnecting();
            }
        });
    }

    @Override
    public void onMeetReconnected() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetReconnected();
            }
        });
    }

    @Override
    public void onMeetEnded() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetEnded();
            }
        });
    }

    @Override
    public void onMeetPaused() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetPaused();
            }
        });
    }

    @Override
    public void onMeetResumed() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetResumed();
            }
        });
    }

    @Override
    public void onMuteStateChanged() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMuteStateChanged();
            }
        });
    }

    @Override
    public void onMeetUnmuted() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetUnmuted();
            }
        });
    }

    @Override
    public void onPageStateChanged(final PageItem page, final BinderTypes.PageState state) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageStateChanged(page, state);
            }
        });
    }

    @Override
    public void onVideoStateChanged(final PageItem page, final BinderTypes.ContentState state, final long progress) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onVideoStateChanged(page, state, progress);
            }
        });
    }

    @Override
    public void onEntryAdded(final BoardEntry entry) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onEntryAdded(entry);
            }
        });
    }

    @Override
    public void onBinderKindChanged(final BinderTypes.BinderKind kind) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBinderKindChanged(kind);
            }
        });
    }

    @Override
    public void onSessionStatusLoaded(final BinderTypes.SessionState state) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onSessionStatusLoaded(state);
            }
        });
    }

    @Override
    public void onAttendeeEvent(final String email, final String name, final long duid, final String doid) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onAttendeeEvent(email, name, duid, doid);
            }
        });
    }

    @Override
    public void onDesktopShareStarted(final String id, final String address, final String sharerEmail, final String token, final long port) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onDesktopShareStarted(id, address, sharerEmail, token, port);
            }
        });
    }

    @Override
    public void onMuteChanged(final boolean muted) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMuteChanged(muted);
            }
        });
    }

    @Override
    public void onRequestFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRequestFailed(code, message);
            }
        });
    }

    @Override
    public void onMeetBoardLoaded(final BoardState board) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetBoardLoaded(board);
            }
        });
    }

    @Override
    public void onEntryRemoved(final BoardEntry entry) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onEntryRemoved(entry);
            }
        });
    }

    @Override
    public void onAttendeeLeft(final String email, final String name, final long duid, final String doid) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onAttendeeLeft(email, name, duid, doid);
            }
        });
    }

    @Override
    public void onDesktopShareConfEnded(final String id, final String address, final String email, final String token, final long port) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onDesktopShareConfEnded(id, address, email, token, port);
            }
        });
    }

    @Override
    public void onSessionFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onSessionFailed(code, message);
            }
        });
    }

    @Override
    public void onPageProgress(final PageItem page, final long attempt, final long total) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageProgress(page, attempt, total);
            }
        });
    }

    @Override
    public void onEntryChanged(final BoardEntry entry) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onEntryChanged(entry);
            }
        });
    }

    @Override
    public void onAttendeeJoined(final String email, final String name, final long duid, final String doid) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onAttendeeJoined(email, name, duid, doid);
            }
        });
    }

    @Override
    public void onLoadMeetBoardFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onLoadMeetBoardFailed(code, message);
            }
        });
    }

    @Override
    public void onAttendeeUpdated(final String email, final String name, final long duid, final String doid) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onAttendeeUpdated(email, name, duid, doid);
            }
        });
    }

    @Override
    public void onShareFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onShareFailed(code, message);
            }
        });
    }

    @Override
    public void onPageSelected(final PageItem page) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageSelected(page);
            }
        });
    }

    @Override
    public void onAudioRouteChanged(final String audioRoute) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onAudioRouteChanged(audioRoute);
            }
        });
    }

    @Override
    public void onConnectFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onConnectFailed(code, message);
            }
        });
    }

    @Override
    public void onPageDeselected(final PageItem page) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageDeselected(page);
            }
        });
    }

    @Override
    public void onNetworkChanged(final String type) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onNetworkChanged(type);
            }
        });
    }

    @Override
    public void onHangupFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onHangupFailed(code, message);
            }
        });
    }

    @Override
    public void onMeetPrepared() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetPrepared();
            }
        });
    }

    @Override
    public void onMeetingStopping() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetingStopping();
            }
        });
    }

    @Override
    public void onSessionEnded() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onSessionEnded();
            }
        });
    }

    @Override
    public void onSessionStarted() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onSessionStarted();
            }
        });
    }

    @Override
    public void onMeetCleanup() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetCleanup();
            }
        });
    }

    @Override
    public void onMeetStoped() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetStoped();
            }
        });
    }

    @Override
    public void onMeetRestarted() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetRestarted();
            }
        });
    }

    @Override
    public void onRestartFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRestartFailed(code, message);
            }
        });
    }

    @Override
    public void onMeetStateSynced() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetStateSynced();
            }
        });
    }

    @Override
    public void onSyncFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onSyncFailed(code, message);
            }
        });
    }

    @Override
    public void onMeetLocked() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetLocked();
            }
        });
    }

    @Override
    public void onLockFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onLockFailed(code, message);
            }
        });
    }

    @Override
    public void onMeetUnlocked() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetUnlocked();
            }
        });
    }

    @Override
    public void onUnlockFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onUnlockFailed(code, message);
            }
        });
    }

    @Override
    public void onMeetRecording() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMeetRecording();
            }
        });
    }

    @Override
    public void onInviteFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onInviteFailed(code, message);
            }
        });
    }

    @Override
    public void onRostersMuted() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRostersMuted();
            }
        });
    }

    @Override
    public void onWaitFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onWaitFailed(code, message);
            }
        });
    }

    @Override
    public void onSetPresenterFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onSetPresenterFailed(code, message);
            }
        });
    }

    @Override
    public void onPresenterChanged() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPresenterChanged();
            }
        });
    }

    @Override
    public void onMuteRostersFailed(final int errorcode, final String errmsg) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMuteRostersFailed(errorcode, errmsg);
            }
        });
    }

    @Override
    public void onPresenterCleared() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPresenterCleared();
            }
        });
    }

    @Override
    public void onLiveStarted() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onLiveStarted();
            }
        });
    }

    @Override
    public void onLiveFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onLiveFailed(code, message);
            }
        });
    }

    @Override
    public void onPageSwitched() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageSwitched();
            }
        });
    }

    @Override
    public void onPageSwitchFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageSwitchFailed(code, message);
            }
        });
    }

    @Override
    public void onRecordingStateChanged() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRecordingStateChanged();
            }
        });
    }

    @Override
    public void onRecordingStateFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRecordingStateFailed(code, message);
            }
        });
    }

    @Override
    public void onRecordingSaved() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRecordingSaved();
            }
        });
    }

    @Override
    public void onRecordingSaveFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRecordingSaveFailed(code, message);
            }
        });
    }

    @Override
    public void onStarted(final String sessionKey) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onStarted(sessionKey);
            }
        });
    }

    @Override
    public void onStartFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onStartFailed(code, message);
            }
        });
    }

    @Override
    public void onJoined(final String sessionKey) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onJoined(sessionKey);
            }
        });
    }

    @Override
    public void onJoinFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onJoinFailed(code, message);
            }
        });
    }

    @Override
    public void onLeft() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onLeft();
            }
        });
    }

    @Override
    public void onLeaveFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onLeaveFailed(code, message);
            }
        });
    }

    @Override
    public void onInvited() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onInvited();
            }
        });
    }

    @Override
    public void onAudioStateUpdated() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onAudioStateUpdated();
            }
        });
    }

    @Override
    public void onAudioStateFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onAudioStateFailed(code, message);
            }
        });
    }

    @Override
    public void onBroadcastStopped() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBroadcastStopped();
            }
        });
    }

    @Override
    public void onStopBroadcastFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onStopBroadcastFailed(code, message);
            }
        });
    }

    @Override
    public void onVideoConfUpdated() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onVideoConfUpdated();
            }
        });
    }

    @Override
    public void onVideoConfFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onVideoConfFailed(code, message);
            }
        });
    }

    @Override
    public void onPresenterSet() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPresenterSet();
            }
        });
    }

    @Override
    public void onDesktopSharePageCreated(final PageItem page) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onDesktopSharePageCreated(page);
            }
        });
    }

    @Override
    public void onCreateDesktopSharePageFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onCreateDesktopSharePageFailed(code, message);
            }
        });
    }

    @Override
    public void onPageSharingStopped() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageSharingStopped();
            }
        });
    }

    @Override
    public void onStopPageSharingFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onStopPageSharingFailed(code, message);
            }
        });
    }

    @Override
    public void onLoadSessionStatusFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onLoadSessionStatusFailed(code, message);
            }
        });
    }

    @Override
    public void onTopicChanged() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onTopicChanged();
            }
        });
    }

    @Override
    public void onEndedChanged(final boolean ended) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onEndedChanged(ended);
            }
        });
    }

    @Override
    public void onConnectionLost() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onConnectionLost();
            }
        });
    }

    @Override
    public void onConnectionRestored() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onConnectionRestored();
            }
        });
    }

    @Override
    public void onRosterNotInSession() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRosterNotInSession();
            }
        });
    }

    @Override
    public void onPageChanged(final PageItem page) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageChanged(page);
            }
        });
    }

    @Override
    public void onPageCleared() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageCleared();
            }
        });
    }

    @Override
    public void onLaserPointerMoved(final PageItem page, final long x, final long y) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onLaserPointerMoved(page, x, y);
            }
        });
    }

    @Override
    public void onLaserPointerHidden() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onLaserPointerHidden();
            }
        });
    }

    @Override
    public void onRosterAdded(final BoardEntry roster) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRosterAdded(roster);
            }
        });
    }

    @Override
    public void onRosterUpdated(final BoardEntry roster) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRosterUpdated(roster);
            }
        });
    }

    @Override
    public void onRosterRemoved(final BoardEntry roster) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRosterRemoved(roster);
            }
        });
    }

    @Override
    public void onMutedByOther() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onMutedByOther();
            }
        });
    }

    @Override
    public void onPageShareStarted(final String name, final String boardId, final long createdTime, final String topic) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageShareStarted(name, boardId, createdTime, topic);
            }
        });
    }

    @Override
    public void onPageShareReplaced(final String name, final String boardId, final long createdTime, final String topic) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageShareReplaced(name, boardId, createdTime, topic);
            }
        });
    }

    @Override
    public void onPageShareStopped() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageShareStopped();
            }
        });
    }

    @Override
    public void onBoardShareStarted(final String name, final String boardId, final long createdTime, final String topic) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBoardShareStarted(name, boardId, createdTime, topic);
            }
        });
    }

    @Override
    public void onBoardShareReplaced(final String name, final String boardId, final long createdTime, final String topic) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBoardShareReplaced(name, boardId, createdTime, topic);
            }
        });
    }

    @Override
    public void onBoardShareStopped() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBoardShareStopped();
            }
        });
    }

    @Override
    public void onDesktopShareChanged(final String title, final String shareId, final String boardId, final String topic, final long timestamp) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onDesktopShareChanged(title, shareId, boardId, topic, timestamp);
            }
        });
    }

    @Override
    public void onDesktopShareStopped() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onDesktopShareStopped();
            }
        });
    }

    @Override
    public void onDsStatusChanged(final PageItem page, final BinderTypes.DsStatus status) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onDsStatusChanged(page, status);
            }
        });
    }

    @Override
    public void onDsAnnotationEnabled() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onDsAnnotationEnabled();
            }
        });
    }

    @Override
    public void onDsAnnotationDisabled() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onDsAnnotationDisabled();
            }
        });
    }

    @Override
    public void onRecordingStatusChanged(final BinderTypes.RecordingStatus status) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onRecordingStatusChanged(status);
            }
        });
    }

    @Override
    public void onAudioConfStarted(final String confId, final String hostname, final long port, final String token) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onAudioConfStarted(confId, hostname, port, token);
            }
        });
    }

    @Override
    public void onAudioConfUpdated(final String confId, final String hostname, final long port, final String token) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onAudioConfUpdated(confId, hostname, port, token);
            }
        });
    }

    @Override
    public void onAudioConfEnded() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onAudioConfEnded();
            }
        });
    }

    @Override
    public void onPauseRecordingRequestSuccess() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPauseRecordingRequestSuccess();
            }
        });
    }

    @Override
    public void onPauseRecordingRequestFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPauseRecordingRequestFailed(code, message);
            }
        });
    }

    @Override
    public void onResumeRecordingRequestSuccess() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onResumeRecordingRequestSuccess();
            }
        });
    }

    @Override
    public void onStopRecordingRequestSuccess() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onStopRecordingRequestSuccess();
            }
        });
    }

    @Override
    public void onStopRecordingRequestFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onStopRecordingRequestFailed(code, message);
            }
        });
    }

    @Override
    public void onDeleteRecordingRequestSuccess() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onDeleteRecordingRequestSuccess();
            }
        });
    }

    @Override
    public void onDeleteRecordingRequestFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onDeleteRecordingRequestFailed(code, message);
            }
        });
    }

    @Override
    public void onStopPageSharingRequestSuccess() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onStopPageSharingRequestSuccess();
            }
        });
    }

    @Override
    public void onShareStateChanged(final boolean shared) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onShareStateChanged(shared);
            }
        });
    }

    @Override
    public void onSharedPageReady() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onSharedPageReady();
            }
        });
    }

    @Override
    public void onPageSelectedOrNull(final PageItem page) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onPageSelectedOrNull(page);
            }
        });
    }

    @Override
    public void onBoardPagesChanged() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBoardPagesChanged();
            }
        });
    }

    @Override
    public void onUploadProgress(final PageItem page, final long uploadedSize, final long totalSize) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onUploadProgress(page, uploadedSize, totalSize);
            }
        });
    }

    @Override
    public void onBoardPageDeleted(final PageItem page) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBoardPageDeleted(page);
            }
        });
    }

    @Override
    public void onBinderOpened() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBinderOpened();
            }
        });
    }

    @Override
    public void onBinderLoaded() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBinderLoaded();
            }
        });
    }

    @Override
    public void onBinderUpdated() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBinderUpdated();
            }
        });
    }

    @Override
    public void onBinderClosed() {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBinderClosed();
            }
        });
    }

    @Override
    public void onBinderLoadFailed(final int code, final String message) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onBinderLoadFailed(code, message);
            }
        });
    }

    @Override
    public void onItemAdded(final Object item) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onItemAdded(item);
            }
        });
    }

    @Override
    public void onItemUpdated(final Object item) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onItemUpdated(item);
            }
        });
    }

    @Override
    public void onItemRemoved(final Object item) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onItemRemoved(item);
            }
        });
    }

    @Override
    public void onItemLoaded(final Object item) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onItemLoaded(item);
            }
        });
    }

    @Override
    public void onCommentRemoved(final CommentResource resource) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                l.onCommentRemoved(resource);
            }
        });
    }
}
