package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

import java.util.function.Consumer;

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
        post(l -> l.onMeetingStopped());
    }

    @Override
    public void onMeetingStopFailed(final int code, final String message) {
        post(l -> l.onMeetingStopFailed(code, message));
    }

    @Override
    public void onMeetJoined() {
        post(l -> l.onMeetJoined());
    }

    @Override
    public void onMeetLeft() {
        post(l -> l.onMeetLeft());
    }

    @Override
    public void onMeetReconnecting() {
        post(l -> l.onMeetReconnecting());
    }

    @Override
    public void onMeetReconnected() {
        post(l -> l.onMeetReconnected());
    }

    @Override
    public void onMeetEnded() {
        post(l -> l.onMeetEnded());
    }

    @Override
    public void onMeetPaused() {
        post(l -> l.onMeetPaused());
    }

    @Override
    public void onMeetResumed() {
        post(l -> l.onMeetResumed());
    }

    @Override
    public void onMuteStateChanged() {
        post(l -> l.onMuteStateChanged());
    }

    @Override
    public void onMeetUnmuted() {
        post(l -> l.onMeetUnmuted());
    }

    @Override
    public void onPageStateChanged(final PageItem page, final BinderTypes.PageState state) {
        post(l -> l.onPageStateChanged(page, state));
    }

    @Override
    public void onVideoStateChanged(final PageItem page, final BinderTypes.ContentState state, final long progress) {
        post(l -> l.onVideoStateChanged(page, state, progress));
    }

    @Override
    public void onEntryAdded(final BoardEntry entry) {
        post(l -> l.onEntryAdded(entry));
    }

    @Override
    public void onBinderKindChanged(final BinderTypes.BinderKind kind) {
        post(l -> l.onBinderKindChanged(kind));
    }

    @Override
    public void onSessionStatusLoaded(final BinderTypes.SessionState state) {
        post(l -> l.onSessionStatusLoaded(state));
    }

    @Override
    public void onAttendeeEvent(final String email, final String name, final long duid, final String doid) {
        post(l -> l.onAttendeeEvent(email, name, duid, doid));
    }

    @Override
    public void onDesktopShareStarted(final String id, final String address, final String sharerEmail, final String token, final long port) {
        post(l -> l.onDesktopShareStarted(id, address, sharerEmail, token, port));
    }

    @Override
    public void onMuteChanged(final boolean muted) {
        post(l -> l.onMuteChanged(muted));
    }

    @Override
    public void onRequestFailed(final int code, final String message) {
        post(l -> l.onRequestFailed(code, message));
    }

    @Override
    public void onMeetBoardLoaded(final BoardState board) {
        post(l -> l.onMeetBoardLoaded(board));
    }

    @Override
    public void onEntryRemoved(final BoardEntry entry) {
        post(l -> l.onEntryRemoved(entry));
    }

    @Override
    public void onAttendeeLeft(final String email, final String name, final long duid, final String doid) {
        post(l -> l.onAttendeeLeft(email, name, duid, doid));
    }

    @Override
    public void onDesktopShareConfEnded(final String id, final String address, final String email, final String token, final long port) {
        post(l -> l.onDesktopShareConfEnded(id, address, email, token, port));
    }

    @Override
    public void onSessionFailed(final int code, final String message) {
        post(l -> l.onSessionFailed(code, message));
    }

    @Override
    public void onPageProgress(final PageItem page, final long attempt, final long total) {
        post(l -> l.onPageProgress(page, attempt, total));
    }

    @Override
    public void onEntryChanged(final BoardEntry entry) {
        post(l -> l.onEntryChanged(entry));
    }

    @Override
    public void onAttendeeJoined(final String email, final String name, final long duid, final String doid) {
        post(l -> l.onAttendeeJoined(email, name, duid, doid));
    }

    @Override
    public void onLoadMeetBoardFailed(final int code, final String message) {
        post(l -> l.onLoadMeetBoardFailed(code, message));
    }

    @Override
    public void onAttendeeUpdated(final String email, final String name, final long duid, final String doid) {
        post(l -> l.onAttendeeUpdated(email, name, duid, doid));
    }

    @Override
    public void onShareFailed(final int code, final String message) {
        post(l -> l.onShareFailed(code, message));
    }

    @Override
    public void onPageSelected(final PageItem page) {
        post(l -> l.onPageSelected(page));
    }

    @Override
    public void onAudioRouteChanged(final String audioRoute) {
        post(l -> l.onAudioRouteChanged(audioRoute));
    }

    @Override
    public void onConnectFailed(final int code, final String message) {
        post(l -> l.onConnectFailed(code, message));
    }

    @Override
    public void onPageDeselected(final PageItem page) {
        post(l -> l.onPageDeselected(page));
    }

    @Override
    public void onNetworkChanged(final String type) {
        post(l -> l.onNetworkChanged(type));
    }

    @Override
    public void onHangupFailed(final int code, final String message) {
        post(l -> l.onHangupFailed(code, message));
    }

    @Override
    public void onMeetPrepared() {
        post(l -> l.onMeetPrepared());
    }

    @Override
    public void onMeetingStopping() {
        post(l -> l.onMeetingStopping());
    }

    @Override
    public void onSessionEnded() {
        post(l -> l.onSessionEnded());
    }

    @Override
    public void onSessionStarted() {
        post(l -> l.onSessionStarted());
    }

    @Override
    public void onMeetCleanup() {
        post(l -> l.onMeetCleanup());
    }

    @Override
    public void onMeetStoped() {
        post(l -> l.onMeetStoped());
    }

    @Override
    public void onMeetRestarted() {
        post(l -> l.onMeetRestarted());
    }

    @Override
    public void onRestartFailed(final int code, final String message) {
        post(l -> l.onRestartFailed(code, message));
    }

    @Override
    public void onMeetStateSynced() {
        post(l -> l.onMeetStateSynced());
    }

    @Override
    public void onSyncFailed(final int code, final String message) {
        post(l -> l.onSyncFailed(code, message));
    }

    @Override
    public void onMeetLocked() {
        post(l -> l.onMeetLocked());
    }

    @Override
    public void onLockFailed(final int code, final String message) {
        post(l -> l.onLockFailed(code, message));
    }

    @Override
    public void onMeetUnlocked() {
        post(l -> l.onMeetUnlocked());
    }

    @Override
    public void onUnlockFailed(final int code, final String message) {
        post(l -> l.onUnlockFailed(code, message));
    }

    @Override
    public void onMeetRecording() {
        post(l -> l.onMeetRecording());
    }

    @Override
    public void onInviteFailed(final int code, final String message) {
        post(l -> l.onInviteFailed(code, message));
    }

    @Override
    public void onRostersMuted() {
        post(l -> l.onRostersMuted());
    }

    @Override
    public void onWaitFailed(final int code, final String message) {
        post(l -> l.onWaitFailed(code, message));
    }

    @Override
    public void onSetPresenterFailed(final int code, final String message) {
        post(l -> l.onSetPresenterFailed(code, message));
    }

    @Override
    public void onPresenterChanged() {
        post(l -> l.onPresenterChanged());
    }

    @Override
    public void onMuteRostersFailed(final int errorcode, final String errmsg) {
        post(l -> l.onMuteRostersFailed(errorcode, errmsg));
    }

    @Override
    public void onPresenterCleared() {
        post(l -> l.onPresenterCleared());
    }

    @Override
    public void onLiveStarted() {
        post(l -> l.onLiveStarted());
    }

    @Override
    public void onLiveFailed(final int code, final String message) {
        post(l -> l.onLiveFailed(code, message));
    }

    @Override
    public void onPageSwitched() {
        post(l -> l.onPageSwitched());
    }

    @Override
    public void onPageSwitchFailed(final int code, final String message) {
        post(l -> l.onPageSwitchFailed(code, message));
    }

    @Override
    public void onRecordingStateChanged() {
        post(l -> l.onRecordingStateChanged());
    }

    @Override
    public void onRecordingStateFailed(final int code, final String message) {
        post(l -> l.onRecordingStateFailed(code, message));
    }

    @Override
    public void onRecordingSaved() {
        post(l -> l.onRecordingSaved());
    }

    @Override
    public void onRecordingSaveFailed(final int code, final String message) {
        post(l -> l.onRecordingSaveFailed(code, message));
    }

    @Override
    public void onStarted(final String sessionKey) {
        post(l -> l.onStarted(sessionKey));
    }

    @Override
    public void onStartFailed(final int code, final String message) {
        post(l -> l.onStartFailed(code, message));
    }

    @Override
    public void onJoined(final String sessionKey) {
        post(l -> l.onJoined(sessionKey));
    }

    @Override
    public void onJoinFailed(final int code, final String message) {
        post(l -> l.onJoinFailed(code, message));
    }

    @Override
    public void onLeft() {
        post(l -> l.onLeft());
    }

    @Override
    public void onLeaveFailed(final int code, final String message) {
        post(l -> l.onLeaveFailed(code, message));
    }

    @Override
    public void onInvited() {
        post(l -> l.onInvited());
    }

    @Override
    public void onAudioStateUpdated() {
        post(l -> l.onAudioStateUpdated());
    }

    @Override
    public void onAudioStateFailed(final int code, final String message) {
        post(l -> l.onAudioStateFailed(code, message));
    }

    @Override
    public void onBroadcastStopped() {
        post(l -> l.onBroadcastStopped());
    }

    @Override
    public void onStopBroadcastFailed(final int code, final String message) {
        post(l -> l.onStopBroadcastFailed(code, message));
    }

    @Override
    public void onVideoConfUpdated() {
        post(l -> l.onVideoConfUpdated());
    }

    @Override
    public void onVideoConfFailed(final int code, final String message) {
        post(l -> l.onVideoConfFailed(code, message));
    }

    @Override
    public void onPresenterSet() {
        post(l -> l.onPresenterSet());
    }

    @Override
    public void onDesktopSharePageCreated(final PageItem page) {
        post(l -> l.onDesktopSharePageCreated(page));
    }

    @Override
    public void onCreateDesktopSharePageFailed(final int code, final String message) {
        post(l -> l.onCreateDesktopSharePageFailed(code, message));
    }

    @Override
    public void onPageSharingStopped() {
        post(l -> l.onPageSharingStopped());
    }

    @Override
    public void onStopPageSharingFailed(final int code, final String message) {
        post(l -> l.onStopPageSharingFailed(code, message));
    }

    @Override
    public void onLoadSessionStatusFailed(final int code, final String message) {
        post(l -> l.onLoadSessionStatusFailed(code, message));
    }

    @Override
    public void onTopicChanged() {
        post(l -> l.onTopicChanged());
    }

    @Override
    public void onEndedChanged(final boolean ended) {
        post(l -> l.onEndedChanged(ended));
    }

    @Override
    public void onConnectionLost() {
        post(l -> l.onConnectionLost());
    }

    @Override
    public void onConnectionRestored() {
        post(l -> l.onConnectionRestored());
    }

    @Override
    public void onRosterNotInSession() {
        post(l -> l.onRosterNotInSession());
    }

    @Override
    public void onPageChanged(final PageItem page) {
        post(l -> l.onPageChanged(page));
    }

    @Override
    public void onPageCleared() {
        post(l -> l.onPageCleared());
    }

    @Override
    public void onLaserPointerMoved(final PageItem page, final long x, final long y) {
        post(l -> l.onLaserPointerMoved(page, x, y));
    }

    @Override
    public void onLaserPointerHidden() {
        post(l -> l.onLaserPointerHidden());
    }

    @Override
    public void onRosterAdded(final BoardEntry roster) {
        post(l -> l.onRosterAdded(roster));
    }

    @Override
    public void onRosterUpdated(final BoardEntry roster) {
        post(l -> l.onRosterUpdated(roster));
    }

    @Override
    public void onRosterRemoved(final BoardEntry roster) {
        post(l -> l.onRosterRemoved(roster));
    }

    @Override
    public void onMutedByOther() {
        post(l -> l.onMutedByOther());
    }

    @Override
    public void onPageShareStarted(final String name, final String boardId, final long createdTime, final String topic) {
        post(l -> l.onPageShareStarted(name, boardId, createdTime, topic));
    }

    @Override
    public void onPageShareReplaced(final String name, final String boardId, final long createdTime, final String topic) {
        post(l -> l.onPageShareReplaced(name, boardId, createdTime, topic));
    }

    @Override
    public void onPageShareStopped() {
        post(l -> l.onPageShareStopped());
    }

    @Override
    public void onBoardShareStarted(final String name, final String boardId, final long createdTime, final String topic) {
        post(l -> l.onBoardShareStarted(name, boardId, createdTime, topic));
    }

    @Override
    public void onBoardShareReplaced(final String name, final String boardId, final long createdTime, final String topic) {
        post(l -> l.onBoardShareReplaced(name, boardId, createdTime, topic));
    }

    @Override
    public void onBoardShareStopped() {
        post(l -> l.onBoardShareStopped());
    }

    @Override
    public void onDesktopShareChanged(final String title, final String shareId, final String boardId, final String topic, final long timestamp) {
        post(l -> l.onDesktopShareChanged(title, shareId, boardId, topic, timestamp));
    }

    @Override
    public void onDesktopShareStopped() {
        post(l -> l.onDesktopShareStopped());
    }

    @Override
    public void onDsStatusChanged(final PageItem page, final BinderTypes.DsStatus status) {
        post(l -> l.onDsStatusChanged(page, status));
    }

    @Override
    public void onDsAnnotationEnabled() {
        post(l -> l.onDsAnnotationEnabled());
    }

    @Override
    public void onDsAnnotationDisabled() {
        post(l -> l.onDsAnnotationDisabled());
    }

    @Override
    public void onRecordingStatusChanged(final BinderTypes.RecordingStatus status) {
        post(l -> l.onRecordingStatusChanged(status));
    }

    @Override
    public void onAudioConfStarted(final String confId, final String hostname, final long port, final String token) {
        post(l -> l.onAudioConfStarted(confId, hostname, port, token));
    }

    @Override
    public void onAudioConfUpdated(final String confId, final String hostname, final long port, final String token) {
        post(l -> l.onAudioConfUpdated(confId, hostname, port, token));
    }

    @Override
    public void onAudioConfEnded() {
        post(l -> l.onAudioConfEnded());
    }

    @Override
    public void onPauseRecordingRequestSuccess() {
        post(l -> l.onPauseRecordingRequestSuccess());
    }

    @Override
    public void onPauseRecordingRequestFailed(final int code, final String message) {
        post(l -> l.onPauseRecordingRequestFailed(code, message));
    }

    @Override
    public void onResumeRecordingRequestSuccess() {
        post(l -> l.onResumeRecordingRequestSuccess());
    }

    @Override
    public void onStopRecordingRequestSuccess() {
        post(l -> l.onStopRecordingRequestSuccess());
    }

    @Override
    public void onStopRecordingRequestFailed(final int code, final String message) {
        post(l -> l.onStopRecordingRequestFailed(code, message));
    }

    @Override
    public void onDeleteRecordingRequestSuccess() {
        post(l -> l.onDeleteRecordingRequestSuccess());
    }

    @Override
    public void onDeleteRecordingRequestFailed(final int code, final String message) {
        post(l -> l.onDeleteRecordingRequestFailed(code, message));
    }

    @Override
    public void onStopPageSharingRequestSuccess() {
        post(l -> l.onStopPageSharingRequestSuccess());
    }

    @Override
    public void onShareStateChanged(final boolean shared) {
        post(l -> l.onShareStateChanged(shared));
    }

    @Override
    public void onSharedPageReady() {
        post(l -> l.onSharedPageReady());
    }

    @Override
    public void onPageSelectedOrNull(final PageItem page) {
        post(l -> l.onPageSelectedOrNull(page));
    }

    @Override
    public void onBoardPagesChanged() {
        post(l -> l.onBoardPagesChanged());
    }

    @Override
    public void onUploadProgress(final PageItem page, final long uploadedSize, final long totalSize) {
        post(l -> l.onUploadProgress(page, uploadedSize, totalSize));
    }

    @Override
    public void onBoardPageDeleted(final PageItem page) {
        post(l -> l.onBoardPageDeleted(page));
    }

    @Override
    public void onBinderOpened() {
        post(l -> l.onBinderOpened());
    }

    @Override
    public void onBinderLoaded() {
        post(l -> l.onBinderLoaded());
    }

    @Override
    public void onBinderUpdated() {
        post(l -> l.onBinderUpdated());
    }

    @Override
    public void onBinderClosed() {
        post(l -> l.onBinderClosed());
    }

    @Override
    public void onBinderLoadFailed(final int code, final String message) {
        post(l -> l.onBinderLoadFailed(code, message));
    }

    @Override
    public void onItemAdded(final Object item) {
        post(l -> l.onItemAdded(item));
    }

    @Override
    public void onItemUpdated(final Object item) {
        post(l -> l.onItemUpdated(item));
    }

    @Override
    public void onItemRemoved(final Object item) {
        post(l -> l.onItemRemoved(item));
    }

    @Override
    public void onItemLoaded(final Object item) {
        post(l -> l.onItemLoaded(item));
    }

    @Override
    public void onCommentRemoved(final CommentResource resource) {
        post(l -> l.onCommentRemoved(resource));
    }

    /** Hands the call to the wrapped listener on the main thread, if one is set by then. */
    private void post(Consumer<LiveMeetListener> call) {
        MainThreadPoster.getInstance().post(() -> {
            LiveMeetListener l = listener;
            if (l != null) {
                call.accept(l);
            }
        });
    }
}
