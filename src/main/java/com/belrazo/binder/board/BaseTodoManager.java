package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;

import java.util.List;

/**
 * Abstract base of the model of one todo: the todo record it was loaded with, the binder it
 * belongs to, and the comment, reference, reminder and attachment operations that TodoManager
 * implements. It is the todo item itself too, so the task screens show it like any BoardItem.
 */
public abstract class BaseTodoManager extends BoardItem {

    protected BinderManager binderManager = null;
    protected String boardId = null;
    protected ResolverLookup resolver = null;
    protected MeetProvider meetProvider = null;

    /**
     * The todo record last loaded; null until the first load.
     */
    protected BoardTodo board = null;

    public BaseTodoManager(BinderManager binderManager) {
        super(binderManager);
        this.binderManager = binderManager;
    }

    protected void setup(MeetProvider loader, ResolverLookup resolver, String boardId) {
        this.meetProvider = loader;
        this.resolver = resolver;
        this.boardId = boardId;
        setSources(loader, resolver, boardId);
    }

    protected void updateBoard(BoardTodo board) {
        this.board = board;
        setItem(board);
    }

    /**
     * Loads the todo record; see onBoardLoaded.
     */
    public void setEnabled(BoardTodo todo, boolean cleanUp) {
        onBoardLoaded(todo, cleanUp);
    }

    public long getTodoSequence() {
        return board != null ? board.getSequence() : 0L;
    }

    public String getTodoUuid() {
        return board != null ? board.getUuid() : null;
    }

    /**
     * The todo is done.
     */
    public boolean isCompleted() {
        return board != null && board.getIsCompleted();
    }

    /**
     * When the todo is due; 0 for no due date.
     */
    public long getDueDate() {
        return board != null ? board.getDueDate() : 0L;
    }

    public String getTitle() {
        return board != null ? board.getName() : null;
    }

    /**
     * The todo record this model holds; null until the first load.
     */
    public BoardTodo getTodoItem() {
        return board;
    }

    /**
     * The todo's note, which the comment editor shows and changes.
     */
    public String getText() {
        return board != null ? board.getNote() : null;
    }

    /**
     * The todo's activity: its feed items, oldest first.
     */
    public List<FeedItem> getActivities() {
        return getFeedItems();
    }

    /**
     * Adds a comment to the todo; see createComment.
     */
    public CommentResource postMessage(String text) {
        return createComment(text);
    }

    /**
     * Deletes the todo itself. (deleteTodoItem writes the todo's note, so it cannot serve here.)
     */
    public int delete() {
        if (binderManager == null) {
            return 400;
        }
        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (getTodoSequence() > 0) {
            builder.setSequence(getTodoSequence());
        }
        String id = getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }
        builder.setIsDeleted(true);
        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(boardId);
        boardBuilder.addTodos(builder.build());
        return binderManager.getFeedManager().deleteTodo(boardBuilder.build());
    }

    /**
     * Attaches the pages to the todo; see addAttachments.
     */
    public int addPages(List<PageItem> pages) {
        return addAttachments(pages);
    }

    public int addTodos(List<PageItem> pages) {
        return addAttachments(pages);
    }

    /**
     * Attaches the files to the todo; see addFiles.
     */
    public int addGroups(List<PageGroupItem> files) {
        return addFiles(files);
    }

    public int addTodoFiles(List<PageGroupItem> files) {
        return addFiles(files);
    }

    /**
     * A reminder is personal: it shows only when it belongs to the current member. A member id of
     * 0 stands for the current member.
     */
    protected boolean isReminderVisible(DocumentInfo reminder) {
        if (reminder == null) {
            return false;
        }
        long memberId = reminder.getMemberId();
        if (memberId == 0) {
            return true;
        }
        Member current = resolver != null ? resolver.lookupByName(BinderManager.getSessionKey()) : null;
        return current != null && current.getId() == memberId;
    }

    public abstract void init(TodoListener todoListener, ResolverLookup resolver, MeetProvider loader, String boardId, List<FeedItem> todoFeedItem);

    public abstract void clear();

    public abstract void onBoardLoaded(BoardTodo board, boolean cleanUp);

    public abstract int deleteComment(String commentId);

    public abstract int deleteTodoItem(String todoId);

    public abstract int setDueDate(long dueDate);

    public abstract int removeReminder(Member cmbr);

    public abstract int createTodo(MemberEntry participant);

    public abstract int setReminder(long millisSeconds);

    public abstract CommentResource createComment(String comment);

    public abstract List<BoardContents> getReferences();

    public abstract int markAllRead();

    public abstract void onBoardChanged(BoardTodo ntf);

    public abstract int addAttachments(List<PageItem> items);

    public abstract int addFiles(List<PageGroupItem> files);

    public abstract int removeReference(BoardContents content);

    public abstract void notifyReferenceDeleted(String referenceId);

    public abstract void onReferenceProgress(String referenceId, float percentage);

    public abstract void onReferenceFailed(String referenceId);

    public abstract void addFeedItem(FeedItem feed);

    public abstract void addFeedItemRemote(FeedItem feed);

    public abstract List<FeedItem> getFeedItems();

    /**
     * The current member's reminder of the todo; null when the member has none.
     */
    public abstract DocumentInfo getReminder();

    /**
     * A file for the reference with this sequence has been handed to the upload queue.
     */
    public abstract void onUploadSubmitted(long referenceSequence);

    public abstract void onRequestComplete(Response response, OfflineRequest or, Object userData);
}
