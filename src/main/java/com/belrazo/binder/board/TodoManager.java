/*
 * Keeps the client-side state of one to-do on a board and turns user actions into update requests.
 * init stores the listener in a UiThreadBinderListener, stores the resolver, loader and board id,
 * and caches the feed items it is given. onBoardLoaded fills three maps from the board snapshot:
 * comments by id, references by id and reminders by member id. onBoardChanged then merges later
 * notifications into those maps and reports additions, changes and removals to the listener. Most
 * write methods build a BoardInfo for this board with one BoardTodo naming the to-do, and return
 * the feed manager's int status; offline file attachments are first posted through createPage and
 * resent from onRequestComplete once that succeeds.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.BoardUser;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.TodoReminder;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserGroup;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends BaseTodoManager, from which it takes board, binderManager, resolver, meetProvider,
 * boardId, the to-do sequence and uuid getters and isReminderVisible. It implements
 * ResponseCallback so that createPage can report back to onResponse with the user data it was
 * given.
 */
public class TodoManager extends BaseTodoManager implements ResponseCallback {
    private static final Logger log = LoggerFactory.getLogger(TodoManager.class);

    /**
     * Set only by init, and only when a non-null listener is passed; it is then always a
     * UiThreadBinderListener, which clear relies on when it casts. Every callback site checks this
     * field for null first.
     */
    private TodoListener listener;

    // references by id
    private ConcurrentHashMap<String, BoardContents> references;
    /**
     * Live comments keyed by comment id. Deleted comments are never added here, and an entry is
     * removed when a notification reports its comment deleted.
     */
    private ConcurrentHashMap<String, CommentResource> comments;

    /**
     * One reminder per member, keyed by member id. A reminder whose member id is 0 is filed under
     * the current session member's id instead.
     */
    private ConcurrentHashMap<Long, DocumentInfo> reminders;

    /**
     * Activity feed items for this to-do, held in a synchronized set created with the object. init
     * adds to it and clear does not empty it, so items survive a clear. getFeedItems holds the
     * set's lock while copying, because iterating a synchronized set requires that lock.
     */
    private Set<FeedItem> feedItems = Collections.synchronizedSet(new HashSet<FeedItem>());



    public TodoManager(BinderManager binderMgr) {
        super(binderMgr);
    }

    @Override
    public void init(TodoListener todoListener, ResolverLookup resolver, MeetProvider loader,
            String boardId, List<FeedItem> todoFeedItem) {
        super.setup(loader, resolver, boardId);
        // A null listener leaves the field unchanged, so a manager that never received a listener
        // fires no callbacks.
        if (todoListener != null)
            this.listener = new UiThreadBinderListener(todoListener);
        this.resolver = resolver;
        this.meetProvider = loader;
        this.boardId = boardId;
        // The maps are recreated on every init, so a repeated init drops previously loaded items.
        // clear, onBoardLoaded and onBoardChanged use them without null checks, so init must run
        // first.
        this.comments = new ConcurrentHashMap<String, CommentResource>();
        this.references = new ConcurrentHashMap<String, BoardContents>();
        this.reminders = new ConcurrentHashMap<Long, DocumentInfo>();
        // cache feedItems
        if (todoFeedItem != null && todoFeedItem.size() > 0) {
            // Due-date-arrive feeds are dropped. Comment feeds are kept only when their first
            // board item exists and is not pending. Every other type is kept, including a feed
            // with a null type.
            for (FeedItem ft : todoFeedItem) {
                FeedType t = ft.getFeedType();
                if (t != null && t == FeedType.FEED_TODO_DUE_DATE_ARRIVE) {
                    // skip due date feeds
                } else if (t != null && t == FeedType.FEED_TODO_COMMENT) {
                    CommentResource comment = ft.getFirstBoardItem();
                    if (comment == null || comment.isPending() == true) {
                        continue;
                    }
                    this.feedItems.add(ft);
                } else {
                    this.feedItems.add(ft);
                }
            }
        }
    }

    @Override
    public void clear() {
        // The resolver is dropped and the listener inside the wrapper is detached, but the wrapper
        // itself stays in the field. The null checks on listener therefore still pass after clear.
        // feedItems is left as it is.
        this.resolver = null;
        if (this.listener != null)
            ((UiThreadBinderListener) this.listener).setListener(null);
        this.comments.clear();
        this.references.clear();
        this.reminders.clear();
    }

    @Override
    public void onBoardLoaded(BoardTodo board, boolean cleanUp) {
        // The snapshot goes to the base class before the reload runs, because loadItemsFromBoard
        // reads this.board.
        super.updateBoard(board);
        if (cleanUp) {
            // The reload puts entries into the maps without clearing them first. Entries missing
            // from the new snapshot therefore stay, and entries with the same key are replaced by
            // new objects.
            loadItemsFromBoard();
        }
    }

    /**
     * Builds the three maps from board and skips deleted entries. A null board leaves the maps
     * untouched.
     */
    private void loadItemsFromBoard() {
        if (this.board == null) {
            return;
        }

        // load comment items
        if (this.board.getCommentsCount() > 0) {
            for (Comment comment : this.board.getCommentsList()) {
                // do NOT create and listen the deleted items
                if (comment.getDeleted()) {
                    continue;
                }
                String id = comment.getId();
                // Each comment gets a new resource, which is bound to the loader and resolver
                // before the comment data is bound.
                CommentResource cmtRes = new CommentResource(this.binderManager);
                cmtRes.bind(this.meetProvider, this.resolver);
                cmtRes.bindComment(comment, this.boardId, 0);
                this.comments.put(id, cmtRes);
            }
        }

        // load reference items
        if (this.board.getReferencesCount() > 0) {
            for (UserSelection selection : this.board.getReferencesList()) {
                // do NOT create and listen the deleted items
                if (selection.getIsDeleted()) {
                    continue;
                }
                // load references
                String id = selection.getId();
                BoardContents contents = new BoardContents(this.binderManager);
                contents.setLoader(this.meetProvider);
                contents.setBoard(selection);
                this.references.put(id, contents);
            }
        }

        // load reminder
        if (this.board.getRemindersCount() > 0) {
            for (TodoReminder reminder : this.board.getRemindersList()) {
                // do NOT create and listen the deleted items
                if (reminder.getIsDeleted()) {
                    continue;
                }
                long memberId = reminder.getMemberId();
                // A member id of 0 stands for the session user. If that user can't be resolved,
                // the reminder is skipped rather than stored under 0.
                if (memberId == 0) {
                    Member cmbr = getCurrentMember();
                    if (cmbr == null) {
                        continue;
                    }
                    memberId = cmbr.getId();
                }
                DocumentInfo info = new DocumentInfo(this.binderManager);
                info.setHandler(this.resolver);
                info.setDocument(reminder);
                // Put overwrites, so a later reminder in the list for the same member replaces an
                // earlier one.
                this.reminders.put(memberId, info);
            }
        }
    }

    @Override
    public int deleteComment(String commentId) {
        // The write methods below share this shape: 400 when there is no binder manager, otherwise
        // the status the feed manager returns.
        int result = 400;
        if (this.binderManager == null)
            return result;
        if (StringUtils.isEmpty(commentId)) {
            // An empty or null comment id returns 406 and sends nothing.
            return 406;
        }
        BoardTodo.Builder builder = BoardTodo.newBuilder();
        // The to-do is named by its sequence when that is positive and by its uuid when that is
        // non-empty. Either, both or neither may be set.
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }
        // In this request the comment id travels in the to-do's name field.
        builder.setName(commentId);
        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        return this.binderManager.getFeedManager().updateTodo(boardBuilder.build());
    }

    @Override
    public int deleteTodoItem(String todoId) {
        int result = 400;
        if (this.binderManager == null)
            return result;
        if (StringUtils.isEmpty(todoId)) {
            // Unlike deleteComment, an empty or null id is not rejected; it is sent as an empty
            // note.
            todoId = "";
        }
        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }
        builder.setNote(todoId);
        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        return this.binderManager.getFeedManager().updateTodo(boardBuilder.build());
    }

    @Override
    public int setDueDate(long dueDate) {
        int result = 400;
        if (this.binderManager == null)
            return result;

        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }
        // The due date is sent exactly as given, including 0, and no range check is made here; it
        // goes through setTodoDueDate instead of updateTodo.
        builder.setDueDate(dueDate);
        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        return this.binderManager.getFeedManager().setTodoDueDate(boardBuilder.build());
    }

    @Override
    public int removeReminder(Member cmbr) {
        int result = 400;
        if (this.binderManager == null)
            return result;

        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }
        if (cmbr != null) {
            // A null member sends assignee id 0. Otherwise the member's id is sent through
            // setTodoAssignee.
            builder.setAssigneeId(cmbr.getId());
        } else {
            builder.setAssigneeId(0L);
        }

        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        return this.binderManager.getFeedManager().setTodoAssignee(boardBuilder.build());
    }

    @Override
    public int createTodo(MemberEntry participant) {
        int result = 400;
        // A null participant returns 400, the same as a missing binder manager.
        if (this.binderManager == null || participant == null)
            return result;

        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }
        // The participant becomes the to-do's assignee as a user with its user id, its email when
        // non-empty, and one user group holding the participant's group id.
        BoardUser.Builder fromBuilder = BoardUser.newBuilder();


        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        userInfoBuilder.setId(participant.getUserId());
        if (StringUtils.isNotEmpty(participant.getEmail())) {
            userInfoBuilder.setEmail(participant.getEmail());
        }

        UserGroup.Builder fromUserGroupBuilder = UserGroup.newBuilder();
        GroupInfo.Builder fromGroupBuilder = GroupInfo.newBuilder();
        fromGroupBuilder.setId(participant.getGroupId());
        fromUserGroupBuilder.setGroup(fromGroupBuilder.build());
        userInfoBuilder.addUserGroup(fromUserGroupBuilder.build());

        fromBuilder.setUser(userInfoBuilder.build());
        builder.setAssignee(fromBuilder.build());

        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        return this.binderManager.getFeedManager().setTodoAssignee(boardBuilder.build());
    }

    @Override
    public int setReminder(long millisSeconds) {
        int result = 400;
        if (this.binderManager == null)
            return result;

        // The session key is the name the resolver looks users up by. An empty key returns 10103
        // before any lookup happens.
        String sessionKey = BinderManager.getSessionKey();
        if (StringUtils.isEmpty(sessionKey)) {
            log.error("cannot set reminder to a past date time");
            return 10103;
        }
        // The resolver is read without a null check, so this method needs init to have run and no
        // clear since.
        Member cmbr = this.resolver.lookupByName(sessionKey);
        if (cmbr == null) {
            log.error("no access to board by userid " + sessionKey);
            return 500;
        }

        DocumentInfo reminder = null;
        // Fetches this member's existing reminder, so an update or a delete can reuse its sequence
        // and id.
        reminder = this.reminders.get(cmbr.getId());

        // A time of zero means delete. When there is nothing to delete, the method returns 10000
        // without sending a request.
        if (reminder == null && millisSeconds == 0) {
            log.warn("no existing reminder to delete");
            return 10000;
        }

        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }

        TodoReminder.Builder rb = TodoReminder.newBuilder();
        // A positive time sets the remind time; zero or a negative value marks the reminder
        // deleted. Example: time 0 with an existing reminder of sequence 7 and id r1 sends a
        // reminder with isDeleted, the member id, sequence 7 and id r1.
        if (millisSeconds > 0) {
            rb.setRemindTime(millisSeconds);
        } else {
            rb.setIsDeleted(true);
        }
        rb.setMemberId(cmbr.getId());
        if (reminder != null) {
            if (reminder.getSequence() > 0) {
                rb.setSequence(reminder.getSequence());
            }
            if (!StringUtils.isEmpty(reminder.getId())) {
                rb.setId(reminder.getId());
            }
        } else {
            // A reminder new to this member gets a random id created here.
            rb.setId(UUID.randomUUID().toString());
        }
        builder.addReminders(rb.build());

        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        return this.binderManager.getFeedManager().updateTodoReminder(boardBuilder.build());
    }

    @Override
    public CommentResource createComment(String comment) {
        CommentResource result = null;
        if (this.binderManager == null)
            return result;

        if (StringUtils.isEmpty(comment)) {
            log.error("comment text is nil");
            return result;
        }

        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }

        // The to-do uuid has already been applied to the builder, so the id variable is reused for
        // the new comment's random id. This id is also the key looked up after sending.
        id = UUID.randomUUID().toString();
        Comment.Builder b = Comment.newBuilder();
        b.setId(id);
        b.setText(comment);

        long now = System.currentTimeMillis();
        b.setCreatedTime(now);
        b.setUpdatedTime(now);

        UserInfo.Builder uib = UserInfo.newBuilder();
        // The creator carries only the session key as its user id.
        uib.setId(BinderManager.getSessionKey());
        b.setCreator(uib.build());

        builder.addComments(b.build());

        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        int status = this.binderManager.getFeedManager().createTodoComment(boardBuilder.build());
        // On status 10000 the result is whatever comments holds under the new id at that moment,
        // which is null unless onBoardChanged has already added it. Any other status is logged and
        // the method returns null.
        if (status == 10000) {
            result = this.comments.get(id);
            if (result != null)
                log.error("offlineCreateTodoComment, todo not deleted.");
        } else {
            log.error("offlineCreateTodoComment failed, result=" + status);
        }

        return result;
    }

    @Override
    public List<BoardContents> getReferences() {
        // Returns a new list of the stored references not flagged deleted. The order is the map's
        // iteration order, which ConcurrentHashMap leaves unspecified.
        List<BoardContents> list = new ArrayList<BoardContents>();
        for (BoardContents contents : this.references.values()) {
            if (contents.isDeleted() == false) {
                list.add(contents);
            }
        }
        return list;
    }

    @Override
    public int markAllRead() {
        int result = 400;
        if (this.binderManager == null)
            return result;

        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }
        // The request sets the to-do's completed flag and is sent through setTodoCompleted.
        builder.setIsCompleted(true);

        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        return this.binderManager.getFeedManager().setTodoCompleted(boardBuilder.build());
    }

    @Override
    public void onBoardChanged(BoardTodo ntf) {
        // Only onTodoDeleted fires when the to-do is deleted and a listener is set. In every other
        // case, including a deleted to-do with no listener, comments, references and reminders are
        // merged by key.
        if (ntf.getIsDeleted() && this.listener != null) {
            this.listener.onTodoDeleted();
        } else {
            // onTodoUpdated fires for the modified flag before any item callbacks.
            if (ntf.getModified() && this.listener != null) {
                this.listener.onTodoUpdated();
            }

            // comments
            if (ntf.getCommentsCount() > 0) {
                for (Comment comment : ntf.getCommentsList()) {
                    boolean update = false;
                    String id = comment.getId();
                    CommentResource res = this.comments.get(id);
                    // For an unknown id, a non-deleted comment is created, announced and then
                    // stored; an unknown deleted comment is ignored.
                    if (res == null) {
                        // do not create deleted items
                        if (!comment.getDeleted()) {
                            res = new CommentResource(this.binderManager);
                            res.bind(this.meetProvider, this.resolver);
                            res.bindComment(comment, this.boardId, 0);
                            if (this.listener != null) {
                                this.listener.onCommentAdded(res);
                            }
                            this.comments.put(id, res);
                        }
                    } else {
                        // An update is flagged when the text differs (null counts as empty), the
                        // revision differs, or the resource's pending flag differs from the
                        // notification's deleted flag. Example: same text, revision 3 on both
                        // sides, pending false and deleted false flags no update.
                        String t1 = StringUtils.nullToEmpty(res.getText());
                        String t2 = StringUtils.nullToEmpty(comment.getText());
                        // compare content
                        if (!t1.equals(t2) || res.getRevision() != comment.getRevision()
                                || res.isPending() != comment.getDeleted()) {
                            update = true;
                        }

                        // The resource is rebound in every case, so even an unchanged comment
                        // takes the latest data. A deleted comment is rebound before
                        // onCommentRemoved receives it.
                        res.bindComment(comment, this.boardId, 0);
                        // handle delete
                        if (comment.getDeleted()) {
                            if (this.listener != null) {
                                this.listener.onCommentRemoved(res);
                            }

                            // Finds the first comment feed whose first board item has this
                            // comment's id, tells the listener, and drops that feed from
                            // feedItems. Only then is the comment itself removed from the map.
                            FeedItem feedItem = null;
                            for (FeedItem ft : this.feedItems) {
                                FeedType t = ft.getFeedType();
                                if (t != null && t == FeedType.FEED_TODO_COMMENT) {
                                    CommentResource cmt = ft.getFirstBoardItem();
                                    if (cmt != null
                                            && cmt.getId().equals(comment.getId())
                                        ) {
                                        feedItem = ft;
                                        break;
                                    }
                                }
                            }
                            if (feedItem != null) {
                                if (this.listener != null) {
                                    this.listener.onActivityRemoved(feedItem);
                                }
                                this.feedItems.remove(feedItem);
                            }

                            this.comments.remove(id);
                        } else if (update) {
                            if (this.listener != null) {
                                this.listener.onCommentChanged(res);
                            }
                        }
                    }
                }
            }

            // references
            if (ntf.getReferencesCount() > 0) {
                for (UserSelection selection : ntf.getReferencesList()) {
                    boolean update = false;

                    // The sequence is the only field compared for a reference. Other changes are
                    // still stored by setBoard but fire no update.
                    long level = selection.getSequence();

                    String id = selection.getId();
                    BoardContents obj = this.references.get(id);
                    // An unknown non-deleted reference is created, announced and stored; an
                    // unknown deleted one is ignored.
                    if (obj == null) {
                        // do not create deleted items
                        if (!selection.getIsDeleted()) {
                            BoardContents contents = new BoardContents(this.binderManager);
                            contents.setLoader(this.meetProvider);
                            contents.setBoard(selection);
                            if (this.listener != null) {
                                this.listener.onReferenceAdded(contents);
                            }
                            this.references.put(id, contents);
                        }
                    } else {
                        // compare level
                        if (level != obj.getSequence()) {
                            update = true;
                        }

                        obj.setBoard(selection);

                        if (selection.getIsDeleted()) {
                            if (this.listener != null) {
                                this.listener.onReferenceRemoved(obj);
                            }
                            this.references.remove(id);
                        } else if (update) {
                            if (this.listener != null) {
                                this.listener.onReferenceUpdated(obj);
                            }
                        }
                    }
                }
            }

            // reminders
            if (ntf.getRemindersCount() > 0) {
                for (TodoReminder ml : ntf.getRemindersList()) {
                    // A member id of 0 resolves to the session member, as in loadItemsFromBoard,
                    // and is skipped if that member can't be found.
                    long memberId = ml.getMemberId();
                    if (memberId == 0) {
                        Member cmbr = getCurrentMember();
                        if (cmbr == null) {
                            continue;
                        }
                        memberId = cmbr.getId();
                    }

                    DocumentInfo obj = this.reminders.get(memberId);
                    if (obj == null) {
                        // do not create deleted items
                        if (!ml.getIsDeleted()) {
                            DocumentInfo info = new DocumentInfo(this.binderManager);
                            info.setHandler(this.resolver);
                            info.setDocument(ml);
                            // Reminder callbacks also require isReminderVisible from the base
                            // class. The map is updated whether or not the reminder is visible.
                            if (this.listener != null && super.isReminderVisible(info)) {
                                this.listener.onReminderAdded(info);
                            }
                            this.reminders.put(memberId, info);
                        }
                    } else {
                        // A deleted reminder is rebound before it is removed, so onReminderRemoved
                        // sees the deleted state.
                        obj.setDocument(ml);
                        if (ml.getIsDeleted()) {
                            if (this.listener != null && super.isReminderVisible(obj)) {
                                this.listener.onReminderRemoved(obj);
                            }
                            this.reminders.remove(memberId);
                        } else {
                            // A reminder that is not deleted always fires onReminderChanged;
                            // unlike comments, no content comparison is made.
                            if (this.listener != null && super.isReminderVisible(obj)) {
                                this.listener.onReminderChanged(obj);
                            }
                        }
                    }
                }
            }
        }

    }

    private Member getCurrentMember() {
        // Resolves the session key through the resolver, so the resolver must be non-null here.
        String id = BinderManager.getSessionKey();
        return this.resolver.lookupByName(id);
    }

    @Override
    public int addAttachments(List<PageItem> items) {
        int result = 400;
        if (this.binderManager == null)
            return result;

        // A null or empty list returns 400 and sends nothing.
        if (items == null || items.size() == 0) {
            return result;
        }

        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }
        // a to-do just made on the device has neither yet: its client uuid names it
        if (this.board != null && !StringUtils.isEmpty(this.board.getClientUuid())) {
            builder.setClientUuid(this.board.getClientUuid());
        }

        // Each item becomes its own reference with a random id and a BoardInfo that names either
        // one file or one page.
        for (PageItem item : items) {
            long pageNum = item.getSequence();
            String pageId = item.getUuid();

            // sub file case
            if (item.isFile() == true && item instanceof PageGroupItem) {
                PageGroupItem realItem = (PageGroupItem) item;
                pageNum = realItem.getFileSequence();
                pageId = realItem.getFileUuid();
            }

            UserSelection.Builder selectBuilder = UserSelection.newBuilder();
            selectBuilder.setId(UUID.randomUUID().toString());

            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(this.boardId);

            if (item.isFile() == true) {
                Comment.Builder objectBuilder = Comment.newBuilder();
                // A positive sequence is sent on its own; otherwise the uuid names the item.
                // Example: sequence 0 with uuid u9 sends only uuid u9.
                if (pageNum > 0) {
                    objectBuilder.setSequence(pageNum);
                } else {
                    objectBuilder.setUuid(pageId);
                }
                boardBuilder.addFile(objectBuilder.build());
            } else {
                BoardPage.Builder pageBuilder = BoardPage.newBuilder();
                if (pageNum > 0) {
                    pageBuilder.setSequence(pageNum);
                } else {
                    pageBuilder.setUuid(pageId);
                }
                boardBuilder.addPages(pageBuilder.build());
            }

            selectBuilder.setBoard(boardBuilder.build());
            builder.addReferences(selectBuilder.build());
        }

        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        return this.binderManager.getFeedManager().updateTodoAttachment(boardBuilder.build());
    }

    @Override
    public int addFiles(List<PageGroupItem> files) {
        return addFileList(files, true);
    }

    /**
     * onRequestComplete passes needPost false after the offline files have been posted, so that
     * call attaches every file directly instead of posting again.
     */
    public int addFileList(List<PageGroupItem> files, boolean needPost) {
        if (files == null || files.size() == 0) {
            log.error("empty file list when create todo attachment");
            return 500;
        }

        List<PageGroupItem> list = new ArrayList<PageGroupItem>();
        PageNode lastNode = null;
        // The folder of the first file is the reference folder for the whole call; the empty check
        // above guarantees files.get(0) exists.
        PageNode currNode = files.get(0).getFolder();

        List<PageGroupItem> offlineList = new ArrayList<PageGroupItem>();

        // Offline files go to offlineList. Online files go to list only when they share the first
        // file's folder by page id, or when both they and the first file have no folder.
        for (PageGroupItem item : files) {
            if (item.isOffline()) {
                offlineList.add(item);
            } else {
                lastNode = item.getFolder();
                if (currNode != null) {
                    if (lastNode != null && currNode.getPageId() == lastNode.getPageId()) {
                        list.add(item);
                    }
                } else if (lastNode == null) {
                    list.add(item);
                }
            }
        }

        // do offline case, if list is bigger than 0, it must be offline action.
        if (offlineList.size() > 0 && needPost == true) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", "CREATEFILES");
            map.put("old_files", offlineList);
            map.put("valid_files", list);
            return addFilesToRequest(offlineList, map);
        }

        // The references below are built from every entry in files, not from list; list is only
        // carried in the offline map.
        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }
        // a to-do just made on the device has neither yet: its client uuid names it
        if (this.board != null && !StringUtils.isEmpty(this.board.getClientUuid())) {
            builder.setClientUuid(this.board.getClientUuid());
        }

        // files inside a folder carry the folder chain
        if (currNode != null) {

            // Each file is placed in a group named by the first file's folder, and
            // appendFolderChain nests that group inside the folder's ancestors.
            for (PageGroupItem item : files) {
                UserSelection.Builder selectBuilder = UserSelection.newBuilder();
                selectBuilder.setId(UUID.randomUUID().toString());

                BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
                boardBuilder.setId(this.boardId);

                BoardPageGroup.Builder groupBuilder = BoardPageGroup.newBuilder();
                groupBuilder.setId(currNode.getPageId());

                Comment.Builder objectBuilder = Comment.newBuilder();
                // Here the uuid is always set and the sequence is added only when positive,
                // whereas addAttachments sends one or the other.
                if (item.getFileSequence() > 0) {
                    objectBuilder.setSequence(item.getFileSequence());
                }
                objectBuilder.setUuid(item.getFileUuid());

                groupBuilder.addFile(objectBuilder.build());
                boardBuilder.addPageGroups(appendFolderChain(currNode, groupBuilder).build());


                selectBuilder.setBoard(boardBuilder.build());
                builder.addReferences(selectBuilder.build());
            }
        } else {
            for (PageGroupItem item : files) {
                UserSelection.Builder selectBuilder = UserSelection.newBuilder();
                selectBuilder.setId(UUID.randomUUID().toString());

                BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
                boardBuilder.setId(this.boardId);

                Comment.Builder objectBuilder = Comment.newBuilder();
                if (item.getFileSequence() > 0) {
                    objectBuilder.setSequence(item.getFileSequence());
                }
                objectBuilder.setUuid(item.getFileUuid());

                boardBuilder.addFile(objectBuilder.build());
                selectBuilder.setBoard(boardBuilder.build());
                builder.addReferences(selectBuilder.build());
            }
        }

        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        return this.binderManager.getFeedManager().updateTodoAttachment(boardBuilder.build());

    }

    // wraps the group builder into its parent folders, outermost folder last
    private BoardPageGroup.Builder appendFolderChain(PageNode node, BoardPageGroup.Builder builder) {

        if (node.getParent() == null) {
            return builder;
        }

        // Walks up from the parent: each ancestor becomes a group with its id and name, holding
        // the chain built so far as its only child. For folder C inside B inside A, starting from
        // group C, the result is A{B{C}}. A node with no parent returns the input builder
        // unchanged.
        BoardPageGroup.Builder subChain = null;
        PageNode currNode = node.getParent();

        while (currNode != null) {
            subChain = BoardPageGroup.newBuilder();
            subChain.setId(currNode.getPageId());
            subChain.setName(currNode.getName());

            subChain.addGroups(builder.build());
            builder = subChain;
            currNode = currNode.getParent();
        }

        return subChain;
    }

    public int addFilesToRequest(List<PageGroupItem> files, Object data) {
        // A null or empty list returns 500. If none of the files is offline, a board with no files
        // or pages is still sent.
        if (files == null || files.size() == 0) {
            return 500;
        }

        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);

        // Each offline file adds a file entry with its uuid, plus its origin id when the source
        // has one, and a page with the item's sequence and file uuid. data is passed to
        // createPage, which hands it back through onResponse.
        for (PageGroupItem item : files) {
            if (item.isOffline()) {
                Comment.Builder objectBuilder = Comment.newBuilder();
                objectBuilder.setUuid(item.getFileUuid());
                if (item.getSource() != null && item.getSource().hasOriginId()) {
                    objectBuilder.setOriginId(item.getSource().getOriginId());
                }
                boardBuilder.addFile(objectBuilder.build());

                BoardPage.Builder pageBuilder = BoardPage.newBuilder();
                pageBuilder.setSequence(item.getSequence());

                pageBuilder.setFileUuid(item.getFileUuid());
                boardBuilder.addPages(pageBuilder.build());
            }
        }

        return this.binderManager.getFeedManager().createPage(boardBuilder.build(), this, data);
    }

    @Override
    public int removeReference(BoardContents content) {
        int result = 400;
        if (this.binderManager == null)
            return result;

        // A null or already deleted reference returns 400 with no request.
        if (content == null || content.isDeleted()) {
            log.error("cannot delete reference due to the reference is already deleted");
            return result;
        }

        BoardTodo.Builder builder = BoardTodo.newBuilder();
        if (this.getTodoSequence() > 0) {
            builder.setSequence(this.getTodoSequence());
        }
        String id = this.getTodoUuid();
        if (!StringUtils.isEmpty(id)) {
            builder.setUuid(id);
        }
        // The reference is named by its sequence when positive and by its id when non-empty, and
        // is sent with the deleted flag. The map entry stays until onBoardChanged reports the
        // reference deleted.
        UserSelection.Builder selectBuilder = UserSelection.newBuilder();
        long docId = content.getSequence();
        if (docId > 0) {
            selectBuilder.setSequence(docId);
        }
        id = content.getId();
        if (!StringUtils.isEmpty(id)) {
            selectBuilder.setId(id);
        }
        selectBuilder.setIsDeleted(true);
        builder.addReferences(selectBuilder.build());

        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.boardId);
        boardBuilder.addTodos(builder.build());
        return this.binderManager.getFeedManager().updateTodoAttachment(boardBuilder.build());
    }

    @Override
    public void notifyReferenceDeleted(String referenceId) {
        // Looks the reference up by id and passes the result to the listener; for an unknown id
        // that result is null. The two methods below follow the same pattern.
        BoardContents reference = this.references.get(referenceId);
        if (this.listener != null) {
            this.listener.onReferenceChanged(reference);
        }
    }

    @Override
    public void onReferenceProgress(String referenceId, float percentage) {
        BoardContents reference = this.references.get(referenceId);
        if (this.listener != null) {
            this.listener.onReferenceProgress(reference, percentage);
        }
    }

    @Override
    public void onReferenceFailed(String referenceId) {
        BoardContents reference = this.references.get(referenceId);
        if (this.listener != null) {
            this.listener.onReferenceMoved(reference);
        }
    }

    @Override
    public void addFeedItem(FeedItem feed) {
        // Null feeds are ignored. A local add fires onActivityAdded, while addFeedItemRemote makes
        // the same insertion but fires onActivityChanged.
        if (feed != null) {
            this.feedItems.add(feed);
            if (this.listener != null) {
                this.listener.onActivityAdded(feed);
            }
        }
    }

    @Override
    public void addFeedItemRemote(FeedItem feed) {
        if (feed != null) {
            this.feedItems.add(feed);
            if (this.listener != null) {
                this.listener.onActivityChanged(feed);
            }
        }
    }

    @Override
    public List<FeedItem> getFeedItems() {

        // Copies the set while holding its lock, then sorts the copy with FeedItemComparator
        // outside the lock. Callers get a sorted snapshot they can change freely.
        List<FeedItem> feeditems = new ArrayList<FeedItem>();

        synchronized (this.feedItems) {
            for (FeedItem item : this.feedItems) {
                feeditems.add(item);
            }
        }

        Collections.sort(feeditems, new FeedItemComparator(this));
        return feeditems;
    }

    @Override
    public DocumentInfo getReminder() {
        // Returns null after clear (no resolver), when the session user can't be resolved, or when
        // that member has no reminder.
        Member cmbr = this.resolver != null ? getCurrentMember() : null;
        return cmbr != null ? this.reminders.get(cmbr.getId()) : null;
    }

    @Override
    public void onUploadSubmitted(long referenceSequence) {
        // The reference shows its upload as an update; an unknown sequence is ignored.
        for (BoardContents reference : this.references.values()) {
            // Only the first reference with a matching sequence is reported.
            if (reference.getSequence() == referenceSequence) {
                if (this.listener != null) {
                    this.listener.onReferenceUpdated(reference);
                }
                break;
            }
        }
    }

    /**
     * The sender's callback: the responses to requests sent with this manager go to onRequestComplete.
     */
    @Override
    public void onResponse(Response response, OfflineRequest or, Object userData) {
        onRequestComplete(response, or, userData);
    }

    @Override
    public void onRequestComplete(Response response, OfflineRequest or, Object userData) {
        // Only Map user data with a non-null response is handled, and only the CREATEFILES type
        // built by addFileList is acted on.
        if (userData != null && response != null && userData instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) userData;
            String key = (String) map.get("type");

            if (key != null && key.equals("CREATEFILES")) {
                // On success, the offline files and then the valid ones are attached again through
                // addFileList with needPost false, so they are not posted a second time. On
                // failure the listener gets the response code number and message.
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    @SuppressWarnings("unchecked")
                    List<PageGroupItem> old = (List<PageGroupItem>) map.get("old_files");
                    @SuppressWarnings("unchecked")
                    List<PageGroupItem> valid = (List<PageGroupItem>) map.get("valid_files");

                    if (old != null) {
                        List<PageGroupItem> all = new ArrayList<PageGroupItem>();
                        all.addAll(old);
                        if (valid != null) {
                            all.addAll(valid);
                        }
                        addFileList(all, false);
                    }
                } else if (this.listener != null) {
                    this.listener.onTodoRequestFailed(response.getCode().getNumber(), response.getMessage());
                }
            }
        }
    }
}
