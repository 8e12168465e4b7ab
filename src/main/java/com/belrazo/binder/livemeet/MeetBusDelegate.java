package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.LiveMeetDelegate;
import com.belrazo.binder.board.MeetStatus;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;

/**
 * The delegate MeetManager hands to its LiveMeetPresenter. Every event the meet screens, the
 * float view and MeetManager wait for is posted on MeetEventBus under the number they switch on:
 * session 257 (finished), 258 (joined), 259 (started) and 262 (start failed, code and message);
 * sharing 513 to 520; rosters, audio and video 1025 to 1033; recording 1281; pages and comments
 * 769 to 787. Events no screen listens for are not posted.
 */
public class MeetBusDelegate implements LiveMeetDelegate {

    private static void postValue(int type, Object first, Object second) {
        MeetEventBus.ValueEvent event = new MeetEventBus.ValueEvent(type);
        event.first = first;
        event.second = second;
        MeetEventBus.postEvent(event);
    }

    private static void postShare(int type, Object first) {
        MeetEventBus.TripleEvent event = new MeetEventBus.TripleEvent(type);
        event.first = first;
        MeetEventBus.postEvent(event);
    }

    private static void postRoster(int type, BoardEntry roster, Object payload) {
        MeetEventBus.PageShareEvent event = new MeetEventBus.PageShareEvent(type);
        event.shareTarget = roster;
        event.payload = payload;
        MeetEventBus.postEvent(event);
    }

    private static void postBoard(int type, Object first, Object second) {
        MeetEventBus.PairEvent event = new MeetEventBus.PairEvent(type);
        event.first = first;
        event.second = second;
        MeetEventBus.postEvent(event);
    }

    // binder, page, item and comment events

    @Override
    public void onPageSelectedOrNull(PageItem item) {
        postBoard(769, item, null);
    }

    @Override
    public void onPageUpdated(PageItem item) {
        postBoard(770, item, null);
    }

    @Override
    public void onPageGroupChanged(PageItem item, PageGroupItem groupItem) {
        postBoard(787, item, groupItem);
    }

    @Override
    public void onPageRemoved(PageItem item) {
        postBoard(771, item, null);
    }

    @Override
    public void onBinderLoaded() {
    }

    @Override
    public void onBinderUpdated() {
    }

    @Override
    public void onBinderError(int code, String message) {
    }

    @Override
    public void onBinderClosed() {
    }

    @Override
    public void onBinderLoadFailed(int code, String message) {
    }

    @Override
    public void onTransferProgress(long progress, long total, Object state) {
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
    public void onCommentAdded(CommentResource resource) {
        postBoard(778, resource, null);
    }

    @Override
    public void onCommentUpdated(CommentResource resource) {
        postBoard(779, resource, null);
    }

    @Override
    public void onCommentRemoved(CommentResource resource) {
        postBoard(780, resource, null);
    }

    // session

    /**
     * The host started the meet (259) or this user joined it (258).
     */
    @Override
    public void onSessionStarted(boolean started) {
        postValue(started ? 259 : 258, null, null);
    }

    @Override
    public void onStartFailed(int errorCode, String error) {
        postValue(262, Integer.valueOf(errorCode), error);
    }

    @Override
    public void onSessionInfoUpdated(String meetUrl, String hostName, String meetId) {
    }

    @Override
    public void onMeetFinished() {
        postValue(257, null, null);
    }

    @Override
    public void onExpired(boolean expired) {
    }

    @Override
    public void setEndButtonText(String text) {
    }

    @Override
    public void showParticipants() {
    }

    // pages and sharing

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageSwitched(PageItem page) {
        postShare(514, page);
    }

    @Override
    public void onSharedPageSwitched() {
        postShare(517, null);
    }

    @Override
    public void onBoardPagesChanged() {
        postBoard(772, null, null);
    }

    @Override
    public void onUploadProgress(PageItem page, long uploadedSize, long totalSize) {
        postBoard(786, Long.valueOf(uploadedSize), Long.valueOf(totalSize));
    }

    @Override
    public void onPageSharingStopped() {
        postShare(520, null);
    }

    @Override
    public void onPresenterChanged() {
        postRoster(1028, null, null);
    }

    @Override
    public void onAutoStartDesktopShare() {
        postShare(513, null);
    }

    /**
     * A presenter who started sharing the screen gets true and the meet goes to the float view.
     */
    @Override
    public void onDesktopShareStarted(boolean started) {
        postShare(519, Boolean.valueOf(started));
    }

    @Override
    public void onDesktopShareJoined(PageItem page) {
        postShare(517, page);
    }

    @Override
    public void onDesktopShareStopped() {
        postShare(518, null);
    }

    @Override
    public void onRecordingStatusUpdated(BinderTypes.RecordingStatus status) {
        MeetEventBus.ToggleEvent event = new MeetEventBus.ToggleEvent(1281);
        event.setPayload(status);
        MeetEventBus.postEvent(event);
    }

    // rosters and audio

    @Override
    public void onRosterEnter(BoardEntry roster) {
        postRoster(1025, roster, null);
    }

    @Override
    public void onRosterUpdated(BoardEntry roster) {
        postRoster(1026, roster, null);
    }

    @Override
    public void onRosterLeft(BoardEntry roster) {
        postRoster(1027, roster, null);
    }

    @Override
    public void onAudioStatusChanged(MeetStatus.AudioStatus status) {
        postRoster(1029, null, status);
    }

    // video

    @Override
    public void onVideoSessionChanged(boolean joined) {
        postRoster(1032, null, Boolean.valueOf(joined));
    }

    @Override
    public void onVideoBroadcasted(boolean broadcasted) {
        postRoster(1033, null, Boolean.valueOf(broadcasted));
    }

    @Override
    public void onOtherVideoStarted(BoardEntry roster) {
        postRoster(1030, roster, null);
    }

    @Override
    public void onVideoSessionLeft() {
        postRoster(1031, null, null);
    }
}
