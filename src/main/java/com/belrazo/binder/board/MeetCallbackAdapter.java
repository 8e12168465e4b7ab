package com.belrazo.binder.board;

/**
 * A LiveMeetListener for callers that only wait for the meet board query: the meet board that
 * arrives is passed on as onBoardQuerySuccess and a load failure as onBoardQueryError. Every other
 * callback is ignored; subclasses override the two query callbacks.
 */
public abstract class MeetCallbackAdapter implements LiveMeetListener {

    /**
     * The meet's board arrived.
     */
    public void onBoardQuerySuccess(BoardState board) {
    }

    /**
     * The meet's board could not be loaded.
     */
    public void onBoardQueryError(int reason, String errMsg) {
    }

    @Override
    public void onMeetingStopped() {
    }

    @Override
    public void onMeetingStopFailed(int code, String message) {
    }

    @Override
    public void onMeetJoined() {
    }

    @Override
    public void onMeetLeft() {
    }

    @Override
    public void onMeetReconnecting() {
    }

    @Override
    public void onMeetReconnected() {
    }

    @Override
    public void onMeetEnded() {
    }

    @Override
    public void onMeetPaused() {
    }

    @Override
    public void onMeetResumed() {
    }

    @Override
    public void onMuteStateChanged() {
    }

    @Override
    public void onMeetUnmuted() {
    }

    @Override
    public void onPageStateChanged(PageItem page, BinderTypes.PageState state) {
    }

    @Override
    public void onVideoStateChanged(PageItem page, BinderTypes.ContentState state, long progress) {
    }

    @Override
    public void onEntryAdded(BoardEntry entry) {
    }

    @Override
    public void onBinderKindChanged(BinderTypes.BinderKind kind) {
    }

    @Override
    public void onSessionStatusLoaded(BinderTypes.SessionState state) {
    }

    @Override
    public void onAttendeeEvent(String email, String name, long duid, String doid) {
    }

    @Override
    public void onDesktopShareStarted(String id, String address, String sharerEmail, String token, long port) {
    }

    @Override
    public void onMuteChanged(boolean muted) {
    }

    @Override
    public void onRequestFailed(int code, String message) {
    }

    @Override
    public void onMeetBoardLoaded(BoardState board) {
        onBoardQuerySuccess(board);
    }

    @Override
    public void onEntryRemoved(BoardEntry entry) {
    }

    @Override
    public void onAttendeeLeft(String email, String name, long duid, String doid) {
    }

    @Override
    public void onDesktopShareConfEnded(String id, String address, String email, String token, long port) {
    }

    @Override
    public void onSessionFailed(int code, String message) {
    }

    @Override
    public void onPageProgress(PageItem page, long attempt, long total) {
    }

    @Override
    public void onEntryChanged(BoardEntry entry) {
    }

    @Override
    public void onAttendeeJoined(String email, String name, long duid, String doid) {
    }

    @Override
    public void onLoadMeetBoardFailed(int code, String message) {
        onBoardQueryError(code, message);
    }

    @Override
    public void onAttendeeUpdated(String email, String name, long duid, String doid) {
    }

    @Override
    public void onShareFailed(int code, String message) {
    }

    @Override
    public void onPageSelected(PageItem page) {
    }

    @Override
    public void onAudioRouteChanged(String audioRoute) {
    }

    @Override
    public void onConnectFailed(int code, String message) {
    }

    @Override
    public void onPageDeselected(PageItem page) {
    }

    @Override
    public void onNetworkChanged(String type) {
    }

    @Override
    public void onHangupFailed(int code, String message) {
    }

    @Override
    public void onMeetPrepared() {
    }

    @Override
    public void onMeetingStopping() {
    }

    @Override
    public void onSessionEnded() {
    }

    @Override
    public void onSessionStarted() {
    }

    @Override
    public void onMeetCleanup() {
    }

    @Override
    public void onMeetStoped() {
    }

    @Override
    public void onMeetRestarted() {
    }

    @Override
    public void onRestartFailed(int code, String message) {
    }

    @Override
    public void onMeetStateSynced() {
    }

    @Override
    public void onSyncFailed(int code, String message) {
    }

    @Override
    public void onMeetLocked() {
    }

    @Override
    public void onLockFailed(int code, String message) {
    }

    @Override
    public void onMeetUnlocked() {
    }

    @Override
    public void onUnlockFailed(int code, String message) {
    }

    @Override
    public void onMeetRecording() {
    }

    @Override
    public void onInviteFailed(int code, String message) {
    }

    @Override
    public void onRostersMuted() {
    }

    @Override
    public void onWaitFailed(int code, String message) {
    }

    @Override
    public void onSetPresenterFailed(int code, String message) {
    }

    @Override
    public void onPresenterChanged() {
    }

    @Override
    public void onMuteRostersFailed(int errorcode, String errmsg) {
    }

    @Override
    public void onPresenterCleared() {
    }

    @Override
    public void onLiveStarted() {
    }

    @Override
    public void onLiveFailed(int code, String message) {
    }

    @Override
    public void onPageSwitched() {
    }

    @Override
    public void onPageSwitchFailed(int code, String message) {
    }

    @Override
    public void onRecordingStateChanged() {
    }

    @Override
    public void onRecordingStateFailed(int code, String message) {
    }

    @Override
    public void onRecordingSaved() {
    }

    @Override
    public void onRecordingSaveFailed(int code, String message) {
    }

    @Override
    public void onStarted(String sessionKey) {
    }

    @Override
    public void onStartFailed(int code, String message) {
    }

    @Override
    public void onJoined(String sessionKey) {
    }

    @Override
    public void onJoinFailed(int code, String message) {
    }

    @Override
    public void onLeft() {
    }

    @Override
    public void onLeaveFailed(int code, String message) {
    }

    @Override
    public void onInvited() {
    }

    @Override
    public void onAudioStateUpdated() {
    }

    @Override
    public void onAudioStateFailed(int code, String message) {
    }

    @Override
    public void onBroadcastStopped() {
    }

    @Override
    public void onStopBroadcastFailed(int code, String message) {
    }

    @Override
    public void onVideoConfUpdated() {
    }

    @Override
    public void onVideoConfFailed(int code, String message) {
    }

    @Override
    public void onPresenterSet() {
    }

    @Override
    public void onDesktopSharePageCreated(PageItem page) {
    }

    @Override
    public void onCreateDesktopSharePageFailed(int code, String message) {
    }

    @Override
    public void onPageSharingStopped() {
    }

    @Override
    public void onStopPageSharingFailed(int code, String message) {
    }

    @Override
    public void onLoadSessionStatusFailed(int code, String message) {
    }

    @Override
    public void onTopicChanged() {
    }

    @Override
    public void onEndedChanged(boolean ended) {
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onConnectionRestored() {
    }

    @Override
    public void onRosterNotInSession() {
    }

    @Override
    public void onPageChanged(PageItem page) {
    }

    @Override
    public void onPageCleared() {
    }

    @Override
    public void onLaserPointerMoved(PageItem page, long x, long y) {
    }

    @Override
    public void onLaserPointerHidden() {
    }

    @Override
    public void onRosterAdded(BoardEntry roster) {
    }

    @Override
    public void onRosterUpdated(BoardEntry roster) {
    }

    @Override
    public void onRosterRemoved(BoardEntry roster) {
    }

    @Override
    public void onMutedByOther() {
    }

    @Override
    public void onPageShareStarted(String name, String boardId, long createdTime, String topic) {
    }

    @Override
    public void onPageShareReplaced(String name, String boardId, long createdTime, String topic) {
    }

    @Override
    public void onPageShareStopped() {
    }

    @Override
    public void onBoardShareStarted(String name, String boardId, long createdTime, String topic) {
    }

    @Override
    public void onBoardShareReplaced(String name, String boardId, long createdTime, String topic) {
    }

    @Override
    public void onBoardShareStopped() {
    }

    @Override
    public void onDesktopShareChanged(String title, String shareId, String boardId, String topic, long timestamp) {
    }

    @Override
    public void onDesktopShareStopped() {
    }

    @Override
    public void onDsStatusChanged(PageItem page, BinderTypes.DsStatus status) {
    }

    @Override
    public void onDsAnnotationEnabled() {
    }

    @Override
    public void onDsAnnotationDisabled() {
    }

    @Override
    public void onRecordingStatusChanged(BinderTypes.RecordingStatus status) {
    }

    @Override
    public void onAudioConfStarted(String confId, String hostname, long port, String token) {
    }

    @Override
    public void onAudioConfUpdated(String confId, String hostname, long port, String token) {
    }

    @Override
    public void onAudioConfEnded() {
    }

    @Override
    public void onPauseRecordingRequestSuccess() {
    }

    @Override
    public void onPauseRecordingRequestFailed(int code, String message) {
    }

    @Override
    public void onResumeRecordingRequestSuccess() {
    }

    @Override
    public void onStopRecordingRequestSuccess() {
    }

    @Override
    public void onStopRecordingRequestFailed(int code, String message) {
    }

    @Override
    public void onDeleteRecordingRequestSuccess() {
    }

    @Override
    public void onDeleteRecordingRequestFailed(int code, String message) {
    }

    @Override
    public void onStopPageSharingRequestSuccess() {
    }

    @Override
    public void onShareStateChanged(boolean shared) {
    }

    @Override
    public void onSharedPageReady() {
    }

    @Override
    public void onPageSelectedOrNull(PageItem page) {
    }

    @Override
    public void onBoardPagesChanged() {
    }

    @Override
    public void onUploadProgress(PageItem page, long uploadedSize, long totalSize) {
    }

    @Override
    public void onBoardPageDeleted(PageItem page) {
    }

    @Override
    public void onBinderOpened() {
    }

    @Override
    public void onBinderLoaded() {
    }

    @Override
    public void onBinderUpdated() {
    }

    @Override
    public void onBinderClosed() {
    }

    @Override
    public void onBinderLoadFailed(int code, String message) {
    }

    @Override
    public void onItemAdded(Object item) {
    }

    @Override
    public void onItemUpdated(Object item) {
    }

    @Override
    public void onItemRemoved(Object item) {
    }

    @Override
    public void onItemLoaded(Object item) {
    }

    @Override
    public void onCommentRemoved(CommentResource resource) {
    }
}
