package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

public class UiThreadBinderListener implements TodoListener {
    /**
     * Not private, because the posted runnables read this field when they run, not when they are
     * posted.
     */
    TodoListener listener = null;

    public UiThreadBinderListener(TodoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(int status, String reason) {
        // The listener is checked again when each runnable runs, so clearing it with setListener
        // also silences callbacks already posted.
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiErrorRunnable(this, status, reason));
    }

    @Override
    public void onStarted() {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiStartedRunnable(this));
    }

    @Override
    public void onStopped() {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiStoppedRunnable(this));
    }

    @Override
    public void onObjectAdded(BoardContents contents) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectAddedRunnable(this, contents));
    }

    @Override
    public void onObjectRemoved(BoardContents contents) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectRemovedRunnable(this, contents));
    }

    @Override
    public void onObjectChanged(BoardContents contents) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectChangedRunnable(this, contents));
    }

    @Override
    public void onPageAdded(CommentResource page) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiPageAddedRunnable(this, page));
    }

    @Override
    public void onPageRemoved(CommentResource page) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiPageRemovedRunnable(this, page));
    }

    @Override
    public void onPageChanged(CommentResource page) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiPageChangedRunnable(this, page));
    }

    @Override
    public void onCmdAdded(DocumentInfo cmd) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiCmdAddedRunnable(this, cmd));
    }

    @Override
    public void onCmdRemoved(DocumentInfo cmd) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiCmdRemovedRunnable(this, cmd));
    }

    @Override
    public void onCmdChanged(DocumentInfo cmd) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiCmdChangedRunnable(this, cmd));
    }

    @Override
    public void onObjectDeleted(BoardContents contents) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectDeletedRunnable(this, contents));
    }

    @Override
    public void onObjectScaled(BoardContents contents, float scale) {
        // The scale is captured when posting and delivered unchanged.
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectScaledRunnable(this, contents, scale));
    }

    @Override
    public void onObjectMoved(BoardContents contents) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiObjectMovedRunnable(this, contents));
    }

    @Override
    public void onTextAdded(FeedItem texts) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiTextAddedRunnable(this, texts));
    }

    @Override
    public void onTextRemoved(FeedItem texts) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiTextRemovedRunnable(this, texts));
    }

    @Override
    public void onTextChanged(FeedItem texts) {
        if (listener != null)
            MainThreadPoster.getInstance().post(new UiTextChangedRunnable(this, texts));
    }

    /**
     * Also affects callbacks already posted but not yet run, because the runnables read this field
     * when they run.
     */
    public void setListener(TodoListener listener) {
        this.listener = listener;
    }
}
