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
    public void onVideoStateChanged(PageItem page, BinderTypes.ContentState state, long progress) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onVideoStateChanged(page, state, progress);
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
    public void onSessionStatusLoaded(BinderTypes.SessionState state) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onSessionStatusLoaded(state);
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
    public void onDesktopShareStarted(String id, String address, String sharerEmail, String token, long port) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDesktopShareStarted(id, address, sharerEmail, token, port);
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
    public void onMeetBoardLoaded(BoardState board) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMeetBoardLoaded(board);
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
    public void onLoadMeetBoardFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onLoadMeetBoardFailed(code, message);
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
    public void onSessionEnded() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onSessionEnded();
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
    public void onInviteFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onInviteFailed(code, message);
        }
    }

    @Override
    public void onRostersMuted() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRostersMuted();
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
    public void onSetPresenterFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onSetPresenterFailed(code, message);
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
    public void onMuteRostersFailed(int errorcode, String errmsg) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMuteRostersFailed(errorcode, errmsg);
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

    @Override
    public void onPageSwitched() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageSwitched();
        }
    }

    @Override
    public void onPageSwitchFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageSwitchFailed(code, message);
        }
    }

    @Override
    public void onRecordingStateChanged() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRecordingStateChanged();
        }
    }

    @Override
    public void onRecordingStateFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRecordingStateFailed(code, message);
        }
    }

    @Override
    public void onRecordingSaved() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRecordingSaved();
        }
    }

    @Override
    public void onRecordingSaveFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRecordingSaveFailed(code, message);
        }
    }

    @Override
    public void onStarted(String sessionKey) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onStarted(sessionKey);
        }
    }

    @Override
    public void onStartFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onStartFailed(code, message);
        }
    }

    @Override
    public void onJoined(String sessionKey) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onJoined(sessionKey);
        }
    }

    @Override
    public void onJoinFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onJoinFailed(code, message);
        }
    }

    @Override
    public void onLeft() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onLeft();
        }
    }

    @Override
    public void onLeaveFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onLeaveFailed(code, message);
        }
    }

    @Override
    public void onInvited() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onInvited();
        }
    }

    @Override
    public void onAudioStateUpdated() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAudioStateUpdated();
        }
    }

    @Override
    public void onAudioStateFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAudioStateFailed(code, message);
        }
    }

    @Override
    public void onBroadcastStopped() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBroadcastStopped();
        }
    }

    @Override
    public void onStopBroadcastFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onStopBroadcastFailed(code, message);
        }
    }

    @Override
    public void onVideoConfUpdated() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onVideoConfUpdated();
        }
    }

    @Override
    public void onVideoConfFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onVideoConfFailed(code, message);
        }
    }

    @Override
    public void onPresenterSet() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPresenterSet();
        }
    }

    @Override
    public void onDesktopSharePageCreated(PageItem page) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDesktopSharePageCreated(page);
        }
    }

    @Override
    public void onCreateDesktopSharePageFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onCreateDesktopSharePageFailed(code, message);
        }
    }

    @Override
    public void onPageSharingStopped() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageSharingStopped();
        }
    }

    @Override
    public void onStopPageSharingFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onStopPageSharingFailed(code, message);
        }
    }

    @Override
    public void onLoadSessionStatusFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onLoadSessionStatusFailed(code, message);
        }
    }

    @Override
    public void onTopicChanged() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onTopicChanged();
        }
    }

    @Override
    public void onEndedChanged(boolean ended) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onEndedChanged(ended);
        }
    }

    @Override
    public void onConnectionLost() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onConnectionLost();
        }
    }

    @Override
    public void onConnectionRestored() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onConnectionRestored();
        }
    }

    @Override
    public void onRosterNotInSession() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRosterNotInSession();
        }
    }

    @Override
    public void onPageChanged(PageItem page) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageChanged(page);
        }
    }

    @Override
    public void onPageCleared() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageCleared();
        }
    }

    @Override
    public void onLaserPointerMoved(PageItem page, long x, long y) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onLaserPointerMoved(page, x, y);
        }
    }

    @Override
    public void onLaserPointerHidden() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onLaserPointerHidden();
        }
    }

    @Override
    public void onRosterAdded(BoardEntry roster) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRosterAdded(roster);
        }
    }

    @Override
    public void onRosterUpdated(BoardEntry roster) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRosterUpdated(roster);
        }
    }

    @Override
    public void onRosterRemoved(BoardEntry roster) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRosterRemoved(roster);
        }
    }

    @Override
    public void onMutedByOther() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onMutedByOther();
        }
    }

    @Override
    public void onPageShareStarted(String name, String boardId, long createdTime, String topic) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageShareStarted(name, boardId, createdTime, topic);
        }
    }

    @Override
    public void onPageShareReplaced(String name, String boardId, long createdTime, String topic) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageShareReplaced(name, boardId, createdTime, topic);
        }
    }

    @Override
    public void onPageShareStopped() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageShareStopped();
        }
    }

    @Override
    public void onBoardShareStarted(String name, String boardId, long createdTime, String topic) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBoardShareStarted(name, boardId, createdTime, topic);
        }
    }

    @Override
    public void onBoardShareReplaced(String name, String boardId, long createdTime, String topic) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBoardShareReplaced(name, boardId, createdTime, topic);
        }
    }

    @Override
    public void onBoardShareStopped() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBoardShareStopped();
        }
    }

    @Override
    public void onDesktopShareChanged(String title, String shareId, String boardId, String topic, long timestamp) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDesktopShareChanged(title, shareId, boardId, topic, timestamp);
        }
    }

    @Override
    public void onDesktopShareStopped() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDesktopShareStopped();
        }
    }

    @Override
    public void onDsStatusChanged(PageItem page, BinderTypes.DsStatus status) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDsStatusChanged(page, status);
        }
    }

    @Override
    public void onDsAnnotationEnabled() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDsAnnotationEnabled();
        }
    }

    @Override
    public void onDsAnnotationDisabled() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDsAnnotationDisabled();
        }
    }

    @Override
    public void onRecordingStatusChanged(BinderTypes.RecordingStatus status) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onRecordingStatusChanged(status);
        }
    }

    @Override
    public void onAudioConfStarted(String confId, String hostname, long port, String token) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAudioConfStarted(confId, hostname, port, token);
        }
    }

    @Override
    public void onAudioConfUpdated(String confId, String hostname, long port, String token) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAudioConfUpdated(confId, hostname, port, token);
        }
    }

    @Override
    public void onAudioConfEnded() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onAudioConfEnded();
        }
    }

    @Override
    public void onPauseRecordingRequestSuccess() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPauseRecordingRequestSuccess();
        }
    }

    @Override
    public void onPauseRecordingRequestFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPauseRecordingRequestFailed(code, message);
        }
    }

    @Override
    public void onResumeRecordingRequestSuccess() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onResumeRecordingRequestSuccess();
        }
    }

    @Override
    public void onStopRecordingRequestSuccess() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onStopRecordingRequestSuccess();
        }
    }

    @Override
    public void onStopRecordingRequestFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onStopRecordingRequestFailed(code, message);
        }
    }

    @Override
    public void onDeleteRecordingRequestSuccess() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDeleteRecordingRequestSuccess();
        }
    }

    @Override
    public void onDeleteRecordingRequestFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onDeleteRecordingRequestFailed(code, message);
        }
    }

    @Override
    public void onStopPageSharingRequestSuccess() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onStopPageSharingRequestSuccess();
        }
    }

    @Override
    public void onShareStateChanged(boolean shared) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onShareStateChanged(shared);
        }
    }

    @Override
    public void onSharedPageReady() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onSharedPageReady();
        }
    }

    @Override
    public void onPageSelectedOrNull(PageItem page) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onPageSelectedOrNull(page);
        }
    }

    @Override
    public void onBoardPagesChanged() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBoardPagesChanged();
        }
    }

    @Override
    public void onUploadProgress(PageItem page, long uploadedSize, long totalSize) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onUploadProgress(page, uploadedSize, totalSize);
        }
    }

    @Override
    public void onBoardPageDeleted(PageItem page) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBoardPageDeleted(page);
        }
    }

    @Override
    public void onBinderOpened() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBinderOpened();
        }
    }

    @Override
    public void onBinderLoaded() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBinderLoaded();
        }
    }

    @Override
    public void onBinderUpdated() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBinderUpdated();
        }
    }

    @Override
    public void onBinderClosed() {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBinderClosed();
        }
    }

    @Override
    public void onBinderLoadFailed(int code, String message) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onBinderLoadFailed(code, message);
        }
    }

    @Override
    public void onItemAdded(Object item) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onItemAdded(item);
        }
    }

    @Override
    public void onItemUpdated(Object item) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onItemUpdated(item);
        }
    }

    @Override
    public void onItemRemoved(Object item) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onItemRemoved(item);
        }
    }

    @Override
    public void onItemLoaded(Object item) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onItemLoaded(item);
        }
    }

    @Override
    public void onCommentRemoved(CommentResource resource) {
        LiveMeetListener l = listener;
        if (l != null) {
            l.onCommentRemoved(resource);
        }
    }
}
