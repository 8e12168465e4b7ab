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
 * content-state changes go to observers.
 */
public abstract class LiveMeetAdapter extends NoOpListener implements LiveMeetListener {

    private static final String TAG = LiveMeetAdapter.class.getSimpleName();

    protected MeetDelegate delegate;
    protected MeetStateObservable observable;

    /**
     * The observable is created on first use, so there is none until an observer is added.
     */
    public void addObserver(Observer observer) {
        if (this.observable == null) {
            this.observable = new MeetStateObservable();
        }

        this.observable.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        if (this.observable != null) {
            this.observable.deleteObserver(observer);

            // Dropping the observable once it is empty lets onContentStateChanged skip updating
            // observers.
            if (this.observable.countObservers() == 0) {
                this.observable = null;
            }
        }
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
        // Content progress reaches observers only while at least one is registered.
        if (observable != null) {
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
    public void onDesktopShareConfCreated(String id, String address, String sharerEmail, String token, long port) {
        // Only the id, address and port are logged; the sharer email and token are not.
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
        // Any other code does nothing.
        if (code == 413) {
            long xcode = AccountManager.getInstance().getSessionUsersMax();
            AccountManager.getInstance().checkAttendeeLimit(xcode);
        }
    }

    @Override
    public void onBoardStateChanged(BoardState board) {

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
    public void onLoadFailed(int code, String message) {

    }

    @Override
    public void onPageSelected(PageItem page) {

    }

    @Override
    public void onShareFailed(int code, String message) {

    }

    @Override
    public void onPageSelectedOrNull(PageItem item) {
        if (delegate != null) {
            delegate.onPageSelectedOrNull(item);
        }
    }

    @Override
    public void onPageUpdated(PageItem item) {
        if (delegate != null) {
            delegate.onPageUpdated(item);
        }
    }

    @Override
    public void onPageGroupChanged(PageItem item, PageGroupItem groupItem) {
        if (delegate != null) {
            delegate.onPageGroupChanged(item, groupItem);
        }
    }

    @Override
    public void onPageRemoved(PageItem item) {
        if (delegate != null) {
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
    public void onBinderError(int code, String message) {
        if (delegate != null) {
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
            delegate.onTransferProgress(progress, total, state);
        }
    }

    @Override
    public void onItemAdded(Object item) {
        if (delegate != null) {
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
    public void onCommentAdded(CommentResource resource) {
        if (delegate != null) {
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
        // Start and end of the session are posted as state events with fixed codes. Code 1537
        // marks the start and 1538 the end.
        MeetEventBus.postEvent(new MeetEventBus.StateEvent(1537));
    }

    @Override
    public void onSessionEnded3() {
        MeetManager.logMeet("onSessionEnded()");
        MeetEventBus.postEvent(new MeetEventBus.StateEvent(1538));
    }

    @Override
    public void onMeetCleanup() {

    }

    @Override
    public void onRestartFailed(int code, String message) {
        headsetUnplugged();
    }

    // Logs the session and network state for diagnostics.
    private void headsetUnplugged() {
        MeetManager.logMeet(BinderApplicationDelegate.getSession().getDebugInfo());

        NetworkInfo networkInfo = UiUtils.getActiveNetworkInfo(BinderApplicationDelegate.getContext());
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
        headsetUnplugged();
        recoverSession(code);
    }

    @Override
    public void onLockFailed(int code, String message) {
        // A lock failure posts only the fixed state event; code and message are dropped.
        MeetEventBus.postEvent(new MeetEventBus.StateEvent(1539));
    }

    @Override
    public void onAudioRouteChanged(String audioRoute) {
        headsetUnplugged();
    }

    @Override
    public void onInviteToLiveShareFailed2(int code, String message) {
        Log.w(TAG, "onInviteToLiveShareFailed code=" + code + " message=" + message);
        // Code 413 here also triggers the attendee-limit check.
        recoverSession(code);
    }

    @Override
    public void onAudioMuteUnMuteByHostSuccess2() {
        MeetManager.logMeet("onAudioMuteUnMuteByHostSuccess()");
    }

    @Override
    public void onAudioMuteUnMuteByHostFailed2(int errorcode, String errmsg) {
        MeetManager.logMeet("onAudioMuteUnMuteByHostFailed(), code = " + errorcode + ", message = " + errmsg);
    }

    @Override
    public void onNetworkChanged(String type) {
        headsetUnplugged();
    }

    @Override
    public void onSetPresenterFailed2(int code, String message) {
        MeetManager.logMeet("onSetPresenterFailed(), code = " + code + ", message = " + message);
    }
}
