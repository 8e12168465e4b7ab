package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

public class UiThreadBinderListener implements TodoListener {
    /**
     * Package-private so the posted Runnables can read it at run time; null makes every callback
     * here a no-op and makes already posted Runnables skip delivery.
     */
    TodoListener listener = null;

    public UiThreadBinderListener(TodoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTodoRequestFailed(int status, String reason) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiErrorRunnable(this, status, reason));
    }

    /**
     * Delivered through UiStartedRunnable, which calls onTodoUpdated on the listener when it runs.
     */
    @Override
    public void onTodoUpdated() {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiStartedRunnable(this));
    }

    /**
     * Delivered through UiStoppedRunnable, which calls onTodoDeleted on the listener when it runs.
     */
    @Override
    public void onTodoDeleted() {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiStoppedRunnable(this));
    }

    @Override
    public void onReferenceAdded(BoardContents contents) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectAddedRunnable(this, contents));
    }

    @Override
    public void onReferenceRemoved(BoardContents contents) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectRemovedRunnable(this, contents));
    }

    @Override
    public void onReferenceUpdated(BoardContents contents) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectChangedRunnable(this, contents));
    }

    @Override
    public void onCommentAdded(CommentResource page) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiPageAddedRunnable(this, page));
    }

    @Override
    public void onCommentRemoved(CommentResource page) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiPageRemovedRunnable(this, page));
    }

    @Override
    public void onCommentChanged(CommentResource page) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiPageChangedRunnable(this, page));
    }

    @Override
    public void onReminderAdded(DocumentInfo cmd) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiCmdAddedRunnable(this, cmd));
    }

    @Override
    public void onReminderRemoved(DocumentInfo cmd) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiCmdRemovedRunnable(this, cmd));
    }

    @Override
    public void onReminderChanged(DocumentInfo cmd) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiCmdChangedRunnable(this, cmd));
    }

    /**
     * Delivered through UiObjectDeletedRunnable, which calls onReferenceChanged, the same
     * callback, on the listener when it runs.
     */
    @Override
    public void onReferenceChanged(BoardContents contents) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectDeletedRunnable(this, contents));
    }

    /**
     * The scale value is captured in the Runnable as posted and reaches the listener unchanged.
     */
    @Override
    public void onReferenceProgress(BoardContents contents, float scale) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectScaledRunnable(this, contents, scale));
    }

    @Override
    public void onReferenceMoved(BoardContents contents) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectMovedRunnable(this, contents));
    }

    @Override
    public void onActivityAdded(FeedItem texts) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiTextAddedRunnable(this, texts));
    }

    @Override
    public void onActivityRemoved(FeedItem texts) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiTextRemovedRunnable(this, texts));
    }

    @Override
    public void onActivityChanged(FeedItem texts) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiTextChangedRunnable(this, texts));
    }

    /**
     * Affects events already posted but not yet run as well as later ones, since each Runnable
     * reads this field only when it runs; passing null stops new posts and drops pending
     * deliveries.
     */
    public void setListener(TodoListener listener) {
        this.listener = listener;
    }
}
