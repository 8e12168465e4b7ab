package com.belrazo.binder.board;

/**
 * Callbacks for a live meet session: meeting lifecycle, pages, attendees, desktop share, audio and
 * presenter changes. Failure callbacks carry a numeric code and a message. onMeetStoped and
 * onMeetingStopped are separate callbacks, so implementers handle each one.
 */
public interface LiveMeetListener {

    void onMeetingStopped();

    void onMeetingStopFailed(int code, String message);

    void onMeetJoined();

    void onMeetLeft();

    void onMeetReconnecting();

    void onMeetReconnected();

    void onMeetEnded();

    void onMeetPaused();

    void onMeetResumed();

    void onMuteStateChanged();

    void onMeetUnmuted();

    void onPageStateChanged(PageItem page, BinderTypes.PageState state);

    void onContentStateChanged(PageItem page, BinderTypes.ContentState state, long progress);

    void onEntryAdded(BoardEntry entry);

    void onBinderKindChanged(BinderTypes.BinderKind kind);

    void onSessionStateChanged(BinderTypes.SessionState state);

    void onAttendeeEvent(String email, String name, long duid, String doid);

    void onDesktopShareConfCreated(String id, String address, String sharerEmail, String token, long port);

    void onMuteChanged(boolean muted);

    void onRequestFailed(int code, String message);

    void onBoardStateChanged(BoardState board);

    void onEntryRemoved(BoardEntry entry);

    void onAttendeeLeft(String email, String name, long duid, String doid);

    void onDesktopShareConfEnded(String id, String address, String email, String token, long port);

    void onSessionFailed(int code, String message);

    void onPageProgress(PageItem page, long attempt, long total);

    void onEntryChanged(BoardEntry entry);

    void onAttendeeJoined(String email, String name, long duid, String doid);

    void onLoadFailed(int code, String message);

    void onAttendeeUpdated(String email, String name, long duid, String doid);

    void onShareFailed(int code, String message);

    void onPageSelected(PageItem page);

    void onAudioRouteChanged(String audioRoute);

    void onConnectFailed(int code, String message);

    void onPageDeselected(PageItem page);

    void onNetworkChanged(String type);

    void onHangupFailed(int code, String message);

    void onMeetPrepared();

    void onMeetingStopping();

    void onSessionEnded3();

    void onSessionStarted();

    void onMeetCleanup();

    void onMeetStoped();

    void onMeetRestarted();

    void onRestartFailed(int code, String message);

    void onMeetStateSynced();

    void onSyncFailed(int code, String message);

    void onMeetLocked();

    void onLockFailed(int code, String message);

    void onMeetUnlocked();

    void onUnlockFailed(int code, String message);

    void onMeetRecording();

    void onInviteToLiveShareFailed2(int code, String message);

    void onAudioMuteUnMuteByHostSuccess2();

    void onWaitFailed(int code, String message);

    void onSetPresenterFailed2(int code, String message);

    void onPresenterChanged();

    void onAudioMuteUnMuteByHostFailed2(int errorcode, String errmsg);

    void onPresenterCleared();

    void onLiveStarted();

    void onLiveFailed(int code, String message);

}
