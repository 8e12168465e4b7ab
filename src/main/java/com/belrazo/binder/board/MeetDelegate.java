package com.belrazo.binder.board;

/**
 * Receives what a live meet model reports to its screen. LiveMeetAdapter passes on binder, page,
 * item and comment events; the presenter adds the meet's own events: session, rosters, audio,
 * sharing, recording and video.
 */
public interface MeetDelegate {

    // binder, page, item and comment events

    void onPageSelectedOrNull(PageItem item);

    void onPageUpdated(PageItem item);

    void onPageGroupChanged(PageItem item, PageGroupItem groupItem);

    void onPageRemoved(PageItem item);

    void onBinderLoaded();

    void onBinderUpdated();

    void onBinderError(int code, String message);

    void onBinderClosed();

    void onBinderLoadFailed(int code, String message);

    void onTransferProgress(long progress, long total, Object state);

    void onItemAdded(Object item);

    void onItemUpdated(Object item);

    void onItemRemoved(Object item);

    void onItemLoaded(Object item);

    void onCommentAdded(CommentResource resource);

    void onCommentUpdated(CommentResource resource);

    void onCommentRemoved(CommentResource resource);

    // session

    void onSessionStarted(boolean started);

    void onStartFailed(int errorCode, String error);

    void onSessionInfoUpdated(String meetUrl, String hostName, String meetId);

    void onMeetFinished();

    void onExpired(boolean expired);

    void setEndButtonText(String text);

    void showParticipants();

    // pages and sharing

    void onPageSelected(int position);

    void onPageSwitched(PageItem page);

    void onSharedPageSwitched();

    void onBoardPagesChanged();

    void onUploadProgress(PageItem page, long uploadedSize, long totalSize);

    void onPageSharingStopped();

    void onPresenterChanged();

    void onAutoStartDesktopShare();

    void onDesktopShareStarted(boolean started);

    void onDesktopShareJoined(PageItem page);

    void onDesktopShareStopped();

    void onRecordingStatusUpdated(BinderTypes.RecordingStatus status);

    // rosters and audio

    void onRosterEnter(BoardEntry roster);

    void onRosterUpdated(BoardEntry roster);

    void onRosterLeft(BoardEntry roster);

    void onAudioStatusChanged(MeetStatus.AudioStatus status);

    // video

    void onVideoSessionChanged(boolean joined);

    void onVideoBroadcasted(boolean broadcasted);

    void onOtherVideoStarted(BoardEntry roster);

    void onVideoSessionLeft();
}
