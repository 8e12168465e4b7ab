package com.belrazo.binder.board;

/**
 * Events of one todo: the todo itself, its references (attached files), activities, comments and
 * reminders. UiThreadBinderListener forwards them to the main thread.
 */
public interface TodoListener {
    void onTodoRequestFailed(int status, String reason);

    void onTodoUpdated();

    void onTodoDeleted();

    void onReferenceAdded(BoardContents reference);

    void onReferenceRemoved(BoardContents reference);

    void onReferenceUpdated(BoardContents reference);

    void onCommentAdded(CommentResource comment);

    void onCommentRemoved(CommentResource comment);

    void onCommentChanged(CommentResource comment);

    void onReminderAdded(DocumentInfo reminder);

    void onReminderRemoved(DocumentInfo reminder);

    void onReminderChanged(DocumentInfo reminder);

    void onReferenceChanged(BoardContents reference);

    void onReferenceProgress(BoardContents reference, float progress);

    void onReferenceMoved(BoardContents reference);

    void onActivityAdded(FeedItem feed);

    void onActivityRemoved(FeedItem feed);

    void onActivityChanged(FeedItem feed);
}
