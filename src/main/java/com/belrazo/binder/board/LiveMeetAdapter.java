/*
 * Gives LiveMeetListener implementations a base where every callback already has a body, so a
 * subclass overrides only what it needs. Observers live in a MeetStateObservable that is created
 * on the first addObserver and dropped when the last one is removed, and only onVideoStateChanged
 * feeds them. Several failure and change callbacks log the session's debug info and the active
 * network through headsetUnplugged, and sync or invite failures with code 413 also refresh the
 * attendee limit. Session start, session end and lock failure post state events with fixed codes
 * on MeetEventBus. Nothing here assigns delegate, so forwarding depends on a subclass setting it.
 */
package com.belrazo.binder.board;

import android.net.NetworkInfo;
import android.util.Log;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.livemeet.MeetEventBus;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.livemeet.MeetStateObservable;
import com.belrazo.binder.util.UiUtils;

import java.util.Observer;

/**
 * Most callbacks do nothing. Page, binder, item and comment events go to delegate when it is set;
 * content-state changes go to observers; laser pointer moves go out on MeetEventBus.
 */
public abstract class LiveMeetAdapter extends NoOpListener implements LiveMeetListener {

    /**
     * Log tag used only by onInviteFailed; every other message goes through MeetManager.logMeet.
     */
    private static final String TAG = LiveMeetAdapter.class.getSimpleName();

    /**
     * Not assigned in this class; while it is null, every forwarding callback below drops its
     * event silently.
     */
    protected MeetDelegate delegate;
    /**
     * Null until the first addObserver and again after removeObserver takes out the last observer,
     * so a null value means no observers.
     */
    protected MeetStateObservable observable;

    /**
     * Creates the observable lazily, so an adapter nobody observes never allocates one.
     */
    public void addObserver(Observer observer) {
        if (this.observable == null) {
            this.observable = new MeetStateObservable();
        }

        this.observable.addObserver(observer);
    }

    /**
     * Does nothing when no observer was ever added or all were already removed.
     */
    public void removeObserver(Observer observer) {
        if (this.observable != null) {
            this.observable.deleteObserver(observer);

            // Dropping the observable once it is empty lets onVideoStateChanged skip updating
            // observers.
            if (this.observable.countObservers() == 0) {
                this.observable = null;
            }
        }
    }

    /**
     * Empty bodies such as this one make the callback a no-op; override only those whose events
     * matter.
     */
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
        if (observable != null) {
            // Page, state and progress go to MeetStateObservable.update unchanged; this adapter
            // computes nothing from them.
            observable.update(page, state, progress);
        }
    }

    @Override
    public void onEntryAdded(BoardEntry entry) {

    }

    @Override
    public void onAttendeeJoined(String email, String name, long duid, String doid) {

    }

    @Override
    public void onDesktopShareStarted(String id, String address, String sharerEmail, String token, long port) {
        // Only logs: id, address and port go into the message, while sharerEmail and token are
        // left out of the log.
        MeetManager.logMeet(String.format("onDesktopShareConfCreated, confId = %s, address = %s, port = %d", id, address, port));
    }

    @Override
    public void onMuteChanged(boolean muted) {

    }

    @Override
    public void onRequestFailed(int code, String message) {

    }

    // Refreshes the attendee limit when the server reports it was exceeded.
    private void recoverSession(int code) {
        // Every other code is ignored; in this class only onSyncFailed and onInviteFailed call it.
        if (code == 413) {
            // Reads the current session user maximum from AccountManager and passes it unchanged
            // to checkAttendeeLimit.
            long xcode = AccountManager.getInstance().getSessionUsersMax();
            AccountManager.getInstance().checkAttendeeLimit(xcode);
        }
    }

    @Override
    public void onMeetBoardLoaded(BoardState board) {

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
    public void onAttendeeUpdated(String email, String name, long duid, String doid) {

    }

    @Override
    public void onAttendeeEvent(String email, String name, long duid, String doid) {

    }

    @Override
    public void onLoadMeetBoardFailed(int code, String message) {

    }

    @Override
    public void onPageSelected(PageItem page) {

    }

    @Override
    public void onShareFailed(int code, String message) {

    }

    @Override
    public void onPageSelectedOrNull(PageItem item) {
        // The page is passed on as received, including a null page.
        if (delegate != null) {
            delegate.onPageSelectedOrNull(item);
        }
    }

    @Override
    public void onPageItemCreated(PageItem item) {
        // A newly created page is forwarded through the same delegate call as a selection, not
        // through a separate creation call.
        if (delegate != null) {
            delegate.onPageSelectedOrNull(item);
        }
    }

    @Override
    public void onPageItemUpdated(PageItem item) {
        if (delegate != null) {
            delegate.onPageUpdated(item);
        }
    }

    @Override
    public void onPageItemGrouped(PageItem item, PageGroupItem groupItem) {
        if (delegate != null) {
            // Passes both the page and the PageGroupItem in one delegate call.
            delegate.onPageGroupChanged(item, groupItem);
        }
    }

    @Override
    public void onPageItemDeleted(PageItem item) {
        if (delegate != null) {
            // Deletion of a page item is reported through onPageRemoved.
            delegate.onPageRemoved(item);
        }
    }

    @Override
    public void onBinderOpened() {

    }

    @Override
    public void onBinderLoaded() {
        if (delegate != null) {
            delegate.onBinderLoaded();
        }
    }

    @Override
    public void onBinderUpdated() {
        if (delegate != null) {
            delegate.onBinderUpdated();
        }
    }

    @Override
    public void onLoadFailed(int code, String message) {
        if (delegate != null) {
            // General load failures go to onBinderError, kept apart from onBinderLoadFailed, which
            // has its own delegate call below.
            delegate.onBinderError(code, message);
        }
    }

    @Override
    public void onBinderClosed() {
        if (delegate != null) {
            delegate.onBinderClosed();
        }
    }

    @Override
    public void onBinderLoadFailed(int code, String message) {
        if (delegate != null) {
            delegate.onBinderLoadFailed(code, message);
        }
    }

    @Override
    public void onTransferProgress(long progress, long total, Object state) {
        if (delegate != null) {
            // Progress and total are passed raw, with no percentage computed here, and state is an
            // opaque object handed through.
            delegate.onTransferProgress(progress, total, state);
        }
    }

    @Override
    public void onItemAdded(Object item) {
        if (delegate != null) {
            // Items arrive as plain Objects and are forwarded without any type check.
            delegate.onItemAdded(item);
        }
    }

    @Override
    public void onItemUpdated(Object item) {
        if (delegate != null) {
            delegate.onItemUpdated(item);
        }
    }

    @Override
    public void onItemRemoved(Object item) {
        if (delegate != null) {
            delegate.onItemRemoved(item);
        }
    }

    @Override
    public void onItemLoaded(Object item) {
        if (delegate != null) {
            delegate.onItemLoaded(item);
        }
    }

    @Override
    public void onCommentCreated(CommentResource resource) {
        if (delegate != null) {
            // Created comments are reported to the delegate as onCommentAdded.
            delegate.onCommentAdded(resource);
        }
    }

    @Override
    public void onCommentUpdated(CommentResource resource) {
        if (delegate != null) {
            delegate.onCommentUpdated(resource);
        }
    }

    @Override
    public void onCommentRemoved(CommentResource resource) {
        if (delegate != null) {
            delegate.onCommentRemoved(resource);
        }
    }

    /** The binder's comment deleted: the meeting's chat line goes. */
    @Override
    public void onCommentDeleted(CommentResource resource) {
        // Shares onCommentRemoved's path, so a subclass that overrides onCommentRemoved also
        // changes what happens on delete.
        onCommentRemoved(resource);
    }

    @Override
    public void onPageDeselected(PageItem page) {

    }

    @Override
    public void onMeetPrepared() {

    }

    @Override
    public void onMeetingStopping() {

    }

    @Override
    public void onSessionStarted() {
        // State code 1537 is posted from session start; 1538 and 1539 below are the other state
        // codes this adapter posts, and subscribers tell them apart by code.
        MeetEventBus.postEvent(new MeetEventBus.StateEvent(1537));
    }

    @Override
    public void onSessionEnded() {
        // Logged first, then the 1538 state event goes out.
        MeetManager.logMeet("onSessionEnded()");
        MeetEventBus.postEvent(new MeetEventBus.StateEvent(1538));
    }

    @Override
    public void onMeetCleanup() {

    }

    @Override
    public void onRestartFailed(int code, String message) {
        // Code and message are not used; the failure only triggers a diagnostic dump.
        headsetUnplugged();
    }

    // Logs the session and network state for diagnostics.
    private void headsetUnplugged() {
        // Writes the session's debug info first, then the active network's description when there
        // is one.
        MeetManager.logMeet(BinderApplicationDelegate.getSession().getDebugInfo());

        NetworkInfo networkInfo = UiUtils.getActiveNetworkInfo(BinderApplicationDelegate.getContext());
        // When the lookup returns null, only the session line is logged.
        if (networkInfo != null) {
            MeetManager.logMeet(networkInfo.toString());
        }
    }

    @Override
    public void onMeetStoped() {

    }

    @Override
    public void onMeetStateSynced() {

    }

    @Override
    public void onSyncFailed(int code, String message) {
        // Diagnostics are logged before recoverSession, so the state at failure time is recorded
        // ahead of any limit check.
        headsetUnplugged();
        recoverSession(code);
    }

    @Override
    public void onLockFailed(int code, String message) {
        // Only the state event is posted; code and message are dropped.
        MeetEventBus.postEvent(new MeetEventBus.StateEvent(1539));
    }

    @Override
    public void onAudioRouteChanged(String audioRoute) {
        // The new route string is ignored; any route change just logs diagnostics.
        headsetUnplugged();
    }

    @Override
    public void onInviteFailed(int code, String message) {
        // Logged with Android's Log at warning level, then a 413 code refreshes the attendee
        // limit.
        Log.w(TAG, "onInviteToLiveShareFailed code=" + code + " message=" + message);
        recoverSession(code);
    }

    @Override
    public void onRostersMuted() {
        // Success and failure of muting rosters are only logged; nothing is forwarded.
        MeetManager.logMeet("onAudioMuteUnMuteByHostSuccess()");
    }

    @Override
    public void onMuteRostersFailed(int errorcode, String errmsg) {
        MeetManager.logMeet("onAudioMuteUnMuteByHostFailed(), code = " + errorcode + ", message = " + errmsg);
    }

    @Override
    public void onNetworkChanged(String type) {
        // The network type is ignored; only diagnostics are logged.
        headsetUnplugged();
    }

    @Override
    public void onSetPresenterFailed(int code, String message) {
        // Logged only; no delegate or observer hears about this failure.
        MeetManager.logMeet("onSetPresenterFailed(), code = " + code + ", message = " + message);
    }

    @Override
    public void onBinderKindChanged(BinderTypes.BinderKind kind) {

    }

    @Override
    public void onSessionStatusLoaded(BinderTypes.SessionState state) {

    }

    @Override
    public void onConnectFailed(int code, String message) {

    }

    @Override
    public void onHangupFailed(int code, String message) {

    }

    @Override
    public void onMeetRestarted() {

    }

    @Override
    public void onMeetLocked() {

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
    public void onWaitFailed(int code, String message) {

    }

    @Override
    public void onPresenterChanged() {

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
        // The pointer reaches the sharing screens as event 515: the page, then x and y.
        MeetEventBus.TripleEvent event = new MeetEventBus.TripleEvent(515);
        // x and y are boxed as Long, so receivers read them from second and third as objects and
        // unbox them.
        event.first = page;
        event.second = Long.valueOf(x);
        event.third = Long.valueOf(y);
        MeetEventBus.postEvent(event);
    }

    @Override
    public void onLaserPointerHidden() {
        // The hide event sets no fields, so first, second and third stay at their defaults.
        MeetEventBus.postEvent(new MeetEventBus.TripleEvent(516));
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
    public void onBoardPagesChanged() {
        if (delegate != null) {
            // Forwarded without arguments, so the delegate gets no detail about which pages
            // changed.
            delegate.onBoardPagesChanged();
        }
    }

    @Override
    public void onUploadProgress(PageItem page, long uploadedSize, long totalSize) {
        if (delegate != null) {
            // Upload sizes are passed on with the page as received, unlike onPageProgress above,
            // which does nothing.
            delegate.onUploadProgress(page, uploadedSize, totalSize);
        }
    }

    @Override
    public void onBoardPageDeleted(PageItem page) {
        if (delegate != null) {
            // Board page deletion reaches the same onPageRemoved call as page item deletion, so
            // the delegate cannot tell the two apart.
            delegate.onPageRemoved(page);
        }
    }
}
