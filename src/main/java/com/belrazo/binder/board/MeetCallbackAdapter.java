package com.belrazo.binder.board;

/**
 * A LiveMeetListener for callers that only wait for the meet board query: a board state change
 * is passed on as onBoardQuerySuccess and a load failure as onBoardQueryError. Every other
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
    public void onBoardStateChanged(BoardState board) {
        onBoardQuerySuccess(board);
    }

    @Override
    public void onLoadFailed(int code, String message) {
        onBoardQueryError(code, message);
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
    public void onContentStateChanged(PageItem page, BinderTypes.ContentState state, long progress) {
    }

    @Override
    public void onEntryAdded(BoardEntry entry) {
    }

    @Override
    public void onBinderKindChanged(BinderTypes.BinderKind kind) {
    }

    @Override
    public void onSessionStateChanged(BinderTypes.SessionState state) {
    }

    @Override
    public void onAttendeeEvent(String email, String name, long duid, String doid) {
    }

    @Override
    public void onDesktopShareConfCreated(String id, String address, String sharerEmail, String token, long port) {
    }

    @Override
    public void onMuteChanged(boolean muted) {
    }

    @Override
    public void onRequestFailed(int code, String message) {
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
    public void onSessionEnded3() {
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
    public void onInviteToLiveShareFailed2(int code, String message) {
    }

    @Override
    public void onAudioMuteUnMuteByHostSuccess2() {
    }

    @Override
    public void onWaitFailed(int code, String message) {
    }

    @Override
    public void onSetPresenterFailed2(int code, String message) {
    }

    @Override
    public void onPresenterChanged() {
    }

    @Override
    public void onAudioMuteUnMuteByHostFailed2(int errorcode, String errmsg) {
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
}
