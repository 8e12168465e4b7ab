/*
 * Declares the callbacks that a live meeting and its binder deliver to one listener: meeting
 * lifecycle, request results, session updates, audio conference and recording results, and page,
 * item and comment changes. It has abstract methods only, so every implementer must define each
 * one. LiveMeetAdapter does so with empty bodies, logging, MeetEventBus posts or forwarding to its
 * delegate. Failures arrive as an int code with a message, and LiveMeetAdapter inspects the code
 * only for 413 in onSyncFailed and onInviteFailed.
 */
package com.belrazo.binder.board;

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

    /**
     * Progress comes as a long beside the content state; LiveMeetAdapter hands all three values to
     * its observers.
     */
    void onVideoStateChanged(PageItem page, BinderTypes.ContentState state, long progress);

    void onEntryAdded(BoardEntry entry);

    void onBinderKindChanged(BinderTypes.BinderKind kind);

    void onSessionStatusLoaded(BinderTypes.SessionState state);

    void onAttendeeEvent(String email, String name, long duid, String doid);

    /**
     * Carries a connection address, token and port with the port last, unlike the audio conference
     * callbacks, where port comes before token.
     */
    void onDesktopShareStarted(String id, String address, String sharerEmail, String token, long port);

    void onMuteChanged(boolean muted);

    void onRequestFailed(int code, String message);

    void onMeetBoardLoaded(BoardState board);

    void onEntryRemoved(BoardEntry entry);

    void onAttendeeLeft(String email, String name, long duid, String doid);

    void onDesktopShareConfEnded(String id, String address, String email, String token, long port);

    void onSessionFailed(int code, String message);

    void onPageProgress(PageItem page, long attempt, long total);

    void onEntryChanged(BoardEntry entry);

    void onAttendeeJoined(String email, String name, long duid, String doid);

    void onLoadMeetBoardFailed(int code, String message);

    void onAttendeeUpdated(String email, String name, long duid, String doid);

    void onShareFailed(int code, String message);

    void onPageSelected(PageItem page);

    /**
     * LiveMeetAdapter ignores the route string here and in onNetworkChanged, and logs session and
     * network diagnostics instead.
     */
    void onAudioRouteChanged(String audioRoute);

    void onConnectFailed(int code, String message);

    void onPageDeselected(PageItem page);

    void onNetworkChanged(String type);

    void onHangupFailed(int code, String message);

    void onMeetPrepared();

    void onMeetingStopping();

    void onSessionEnded();

    /**
     * LiveMeetAdapter answers session start and end with MeetEventBus state events.
     */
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

    /**
     * A 413 code here or in onSyncFailed makes LiveMeetAdapter refresh the session attendee limit.
     */
    void onInviteFailed(int code, String message);

    void onRostersMuted();

    void onWaitFailed(int code, String message);

    void onSetPresenterFailed(int code, String message);

    void onPresenterChanged();

    /**
     * Same code-then-message order as the other failures, under different parameter names.
     */
    void onMuteRostersFailed(int errorcode, String errmsg);

    void onPresenterCleared();

    void onLiveStarted();

    void onLiveFailed(int code, String message);

    // requests of the session: switch page, recording, start, join, leave, invite, audio, video,
    // presenter, mute, desktop share page, meet board, page sharing and session status

    void onPageSwitched();

    void onPageSwitchFailed(int code, String message);

    void onRecordingStateChanged();

    void onRecordingStateFailed(int code, String message);

    void onRecordingSaved();

    void onRecordingSaveFailed(int code, String message);

    /**
     * Reports a session key, the same kind of key that joinSession and joinLiveShareWithTeam in
     * BinderController take.
     */
    void onStarted(String sessionKey);

    void onStartFailed(int code, String message);

    void onJoined(String sessionKey);

    void onJoinFailed(int code, String message);

    void onLeft();

    void onLeaveFailed(int code, String message);

    void onInvited();

    void onAudioStateUpdated();

    void onAudioStateFailed(int code, String message);

    void onBroadcastStopped();

    void onStopBroadcastFailed(int code, String message);

    void onVideoConfUpdated();

    void onVideoConfFailed(int code, String message);

    void onPresenterSet();

    void onDesktopSharePageCreated(PageItem page);

    void onCreateDesktopSharePageFailed(int code, String message);

    void onPageSharingStopped();

    void onStopPageSharingFailed(int code, String message);

    void onLoadSessionStatusFailed(int code, String message);

    // session updates

    void onTopicChanged();

    void onEndedChanged(boolean ended);

    void onConnectionLost();

    void onConnectionRestored();

    void onRosterNotInSession();

    void onPageChanged(PageItem page);

    void onPageCleared();

    /**
     * Coordinates are long, matching BinderController.sendLaserPointerAt; LiveMeetAdapter reposts
     * them as MeetEventBus event 515.
     */
    void onLaserPointerMoved(PageItem page, long x, long y);

    /**
     * Carries no position; LiveMeetAdapter posts event 516 with an empty payload.
     */
    void onLaserPointerHidden();

    void onRosterAdded(BoardEntry roster);

    void onRosterUpdated(BoardEntry roster);

    void onRosterRemoved(BoardEntry roster);

    void onMutedByOther();

    /**
     * Page share, board share and their replacements all carry name, boardId, createdTime and
     * topic in that order.
     */
    void onPageShareStarted(String name, String boardId, long createdTime, String topic);

    void onPageShareReplaced(String name, String boardId, long createdTime, String topic);

    void onPageShareStopped();

    void onBoardShareStarted(String name, String boardId, long createdTime, String topic);

    void onBoardShareReplaced(String name, String boardId, long createdTime, String topic);

    void onBoardShareStopped();

    /**
     * Adds a shareId and a timestamp to the title, boardId and topic.
     */
    void onDesktopShareChanged(String title, String shareId, String boardId, String topic, long timestamp);

    void onDesktopShareStopped();

    void onDsStatusChanged(PageItem page, BinderTypes.DsStatus status);

    void onDsAnnotationEnabled();

    void onDsAnnotationDisabled();

    void onRecordingStatusChanged(BinderTypes.RecordingStatus status);

    // audio conference, recording requests and sharing state

    void onAudioConfStarted(String confId, String hostname, long port, String token);

    void onAudioConfUpdated(String confId, String hostname, long port, String token);

    void onAudioConfEnded();

    void onPauseRecordingRequestSuccess();

    void onPauseRecordingRequestFailed(int code, String message);

    void onResumeRecordingRequestSuccess();

    void onStopRecordingRequestSuccess();

    void onStopRecordingRequestFailed(int code, String message);

    void onDeleteRecordingRequestSuccess();

    void onDeleteRecordingRequestFailed(int code, String message);

    void onStopPageSharingRequestSuccess();

    void onShareStateChanged(boolean shared);

    void onSharedPageReady();

    // binder, page, item and comment events

    void onPageSelectedOrNull(PageItem page);

    void onBoardPagesChanged();

    void onUploadProgress(PageItem page, long uploadedSize, long totalSize);

    /**
     * LiveMeetAdapter reports this through the delegate's onPageRemoved, like a deleted page item.
     */
    void onBoardPageDeleted(PageItem page);

    void onBinderOpened();

    void onBinderLoaded();

    void onBinderUpdated();

    void onBinderClosed();

    void onBinderLoadFailed(int code, String message);

    /**
     * Items are typed only as Object; receivers must check the type themselves.
     */
    void onItemAdded(Object item);

    void onItemUpdated(Object item);

    void onItemRemoved(Object item);

    void onItemLoaded(Object item);

    /**
     * The only comment callback declared here; LiveMeetAdapter also routes onCommentDeleted into
     * it.
     */
    void onCommentRemoved(CommentResource resource);

}
