package com.belrazo.binder.board;

import android.annotation.SuppressLint;
import com.belrazo.binder.UserState;
import com.belrazo.binder.board.FeedConstants.FeedType;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.request.RequestListener;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.Contact;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupType;
import com.belrazo.proto.BelrazoMessages.Message2;
import com.belrazo.proto.BelrazoMessages.ObjectFeedType;
import com.belrazo.proto.BelrazoMessages.PageComment;
import com.belrazo.proto.BelrazoMessages.ResourceStatus;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderCache extends BinderSession {
    private static final Logger LOG3 = LoggerFactory.getLogger(BinderCache.class);

    protected Request listener = null;

    protected ConcurrentHashMap<String, FeedItem> annotationsByUuid = new ConcurrentHashMap<String, FeedItem>();

    protected ConcurrentHashMap<Long, FeedItem> annotationsById = new ConcurrentHashMap<Long, FeedItem>();

    private ConcurrentHashMap<String, BoardItem> attachmentsByKey = new ConcurrentHashMap<String, BoardItem>();

    private ConcurrentHashMap<Object, Object> cache = new ConcurrentHashMap<Object, Object>();

    /**
     * Returns the uuid or text that identifies the item's target on the loaded board. Returns null
     * when the board is not loaded, the entry is neither a FeedItem nor a Message2, the type is
     * not handled, or no match is found.
     */
    public String getItemTitle(Object entry)
    {
        if (loader == null || loader.getBoard() == null) {
            return null;
        }

        FeedItem feedItem = null;
        if (entry instanceof FeedItem)
            feedItem = (FeedItem) entry;
        else if (entry instanceof Message2) {
            feedItem = new FeedItem(context);
            feedItem.setProvider(this);
            feedItem.setEntry((Message2) entry);
        }
        if (feedItem == null)
            return null;

        FeedType feedType = feedItem.getFeedType();
        if (feedType == null)
            return null;

        String title = null;
        switch (feedType) {
            case FEED_TODO_COMMENT:
            case FEED_TODO_UPDATE:
            case FEED_TODO_ASSIGN:
            case FEED_TODO_DUE_DATE:
            case FEED_TODO_COMPLETE:
            case FEED_TODO_REOPEN:
            case FEED_TODO_DUE_DATE_ARRIVE:
            case FEED_TODO_CREATE:
            case FEED_TODO_ATTACHMENT:
            case FEED_TODO_CREATE_WITH_RESOURCE:
            case FEED_TODO_DELETE: {
                Message2 entry2 = feedItem.getEntry();
                BoardTodo todo = null;
                if (entry2 != null && entry2.hasPayload() && entry2.getPayload().getTodoCount() > 0) {
                    todo = entry2.getPayload().getTodo(0);
                    if (!entry2.isTodoLocal()) {
                        title = todo.getText();
                    } else {
                        BoardTodo matched = OfflineMerger.findBySequenceOrScan(
                                loader.getBoard().getTodos(),
                                todo.getTodoId());
                        title = matched == null ? null : matched.getText();
                    }
                }

                break;
            }
            case FEED_BOARD_COMMENT: {
                CommentResource comment = feedItem.getComment();
                if (comment != null) {
                    long sequence = comment.getCommentId();
                    // A zero comment id means it is matched by its uuid. The title is set only if
                    // that uuid is present on the board.
                    if (sequence == 0L) {
                        String uuid = comment.getDisplayName();
                        if (findByName(loader.getBoard().getComments(), uuid) != null)
                            title = uuid;
                    } else {
                        PageComment commentInfo = findById(
                                loader.getBoard().getComments(), sequence);
                        if (commentInfo != null)
                            title = commentInfo.getUuid();
                    }
                }
                break;
            }
            case FEED_PAGES_CREATE: {
                FileInfo fileInfo = feedItem.getCurrentResource();
                // Without a current file the item's first page is used. Its page number is the
                // lookup id, and zero falls back to the page uid.
                if (fileInfo == null) {
                    PageItem pageItem = feedItem.getFirstResourceItem();

                    if (pageItem != null) {
                        long sequence = pageItem.getPageNumber();
                        String uuid = pageItem.getPageUid();
                        if (sequence == 0L) {
                            if (findAttachmentByName(loader.getBoard()
                                    .getPages(), uuid) != null)
                                title = uuid;
                        } else {
                            BoardPage attachment = findAttachmentById(loader.getBoard()
                                    .getPages(), sequence);
                            if (attachment != null)
                                title = attachment.getPageUid();
                        }

                    }
                } else {
                    long sequence;
                    // Zero file sequence: look the file up by uuid instead of by sequence.
                    if ((sequence = fileInfo.getSequence()) == 0L) {
                        FileInfo resource = findResourceByName(loader.getBoard()
                                .getFiles(), fileInfo.getUuid());
                        if (resource != null)
                            title = resource.getUuid();
                    } else {
                        FileInfo resource = findResourceById(loader.getBoard()
                                .getFiles(), sequence);
                        if (resource != null)
                            title = resource.getUuid();
                    }

                }
                break;
            }
            default:
                break;
        }
        return title;
    }

    public boolean isTodoItem(Object entry) {
        FeedItem feedItem = null;
        if (entry instanceof FeedItem)
            feedItem = (FeedItem) entry;
        else if (entry instanceof Message2) {
            feedItem = new FeedItem(context);
            feedItem.setProvider(this);
            feedItem.setEntry((Message2) entry);
        }

        if (feedItem == null)
            return false;

        FeedType feedType = feedItem.getFeedType();
        if (feedType == null)
            return false;

        boolean isTodo = false;
        switch (feedType) {
            case FEED_TODO_COMMENT:
            case FEED_TODO_UPDATE:
            case FEED_TODO_ASSIGN:
            case FEED_TODO_DUE_DATE:
            case FEED_TODO_COMPLETE:
            case FEED_TODO_REOPEN:
            case FEED_TODO_DUE_DATE_ARRIVE:
            case FEED_TODO_CREATE:
            case FEED_TODO_ATTACHMENT:
            case FEED_TODO_CREATE_WITH_RESOURCE:
            case FEED_TODO_DELETE: {
                isTodo = true;
                break;
            }
            default:
                break;
        }
        return isTodo;
    }

    /**
     * Returns -1 when the entry does not apply: null, an unsupported type, a page-create item with
     * no current file, or a resource that is not converting or converted. Otherwise it returns the
     * resource's page count so far.
     */
    public int getConversionProgress(Object entry)
    {
        int progress = -1;
        if (entry == null)
            return progress;

        FeedItem feedItem = null;
        if (entry instanceof FeedItem)
            feedItem = (FeedItem) entry;
        else if (entry instanceof Message2) {
            feedItem = new FeedItem(context);
            feedItem.setProvider(this);
            feedItem.setEntry((Message2) entry);
        }
        if (feedItem == null)
            return progress;

        if (feedItem.getFeedType() == FeedType.FEED_PAGES_CREATE && feedItem.getCurrentResource() != null) {
            FileInfo info = feedItem.getCurrentResource();
            ResourceStatus status = feedItem.getResourceStatus();
            if (status == ResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED || status == ResourceStatus.BOARD_RESOURCE_STATUS_CONVERTING) {
                progress = feedItem.getResourcePageCount();
            }
        }

        return progress;
    }

    /**
     * Comment text for a board-comment item. If the lookup on the board gives nothing, the item's
     * temp text is used, so for other types the temp text is returned as is.
     */
    public String getBoardCommentText(Object entry) {
        if (entry == null)
            return null;

        if (loader == null || loader.getBoard() == null) {
            return null;
        }
        FeedItem feedItem = null;
        if (entry instanceof FeedItem)
            feedItem = (FeedItem) entry;
        else if (entry instanceof Message2) {
            feedItem = new FeedItem(context);
            feedItem.setProvider(this);
            feedItem.setEntry((Message2) entry);
        }
        if (feedItem == null)
            return null;

        String text = null;
        if (feedItem.getFeedType() == FeedType.FEED_BOARD_COMMENT) {
            long sequence = feedItem.getComment().getCommentId();
            // A zero total size means the comment is matched by display name. An empty name or "0"
            // means it has no board copy, so only the temp text applies.
            if (feedItem.getTotalSize() == 0l) {
                CommentResource comment = feedItem.getComment();
                String uuid = comment.getDisplayName();
                if (StringUtils.isEmpty(uuid) || uuid.equals("0")) {
                    text = comment.getTempResource();
                } else {
                    BelrazoMessages.PageComment commentInfo = findByName(loader.getBoard()
                            .getComments(), uuid);
                    text = commentInfo == null ? null : commentInfo.getText();

                }
            } else {
                BelrazoMessages.PageComment commentInfo = findById(loader.getBoard().getComments(),
                        sequence);
                text = commentInfo == null ? null : commentInfo.getText();
            }

        }
        if (StringUtils.isEmpty(text)) {
            text = feedItem.getComment().getTempResource();
        }

        return text;
    }

    /**
     * Filtered entries are left out, and the rest are ordered by PostComparator; the map's own
     * order is not kept.
     */
    @Override
    public List<FeedItem> getNodes() {
        List<FeedItem> items = new ArrayList<FeedItem>();
        for (FeedItem item : annotationsByUuid.values()) {
            if (isFilteredFeed(item.getEntry(), false))
                continue;
            items.add(item);
        }

        Collections.sort(items, new PostComparator(this));

        return items;
    }

    /**
     * Despite the name, this always builds a new local comment entry with a fresh random uuid. It
     * stores the entry under that uuid and announces it to the listener.
     */
    @Override
    public FeedItem getNodeByName(String title) {
        if (loader == null || loader.getBoard() == null) {
            return null;
        }
        FeedItem feedItem = null;
        UserInfo.UserInfoBuilder userInfoBuilder = UserInfo.newBuilder();
        userInfoBuilder.setUserId(context.getSession().getUserId());

        BoardInfo.BoardInfoBuilder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setBoardId(loader.getBoard().getBoardId());

        String uuid = UUID.randomUUID().toString();
        PageComment.PageCommentBuilder commentBuilder = PageComment.newBuilder();
        commentBuilder.setUuid(uuid);
        commentBuilder.setText(title);
        boardBuilder.addComment(commentBuilder.build());

        Message2.ObjectFeedBuilder entryBuilder = Message2.newBuilder();
        entryBuilder.setBoard(boardBuilder.build());
        entryBuilder.setUser(userInfoBuilder.build());
        // One clock reading is used for the created, updated and timestamp fields, so all three
        // are equal.
        long currentTime = System.currentTimeMillis();
        entryBuilder.setCreatedTime(currentTime);
        entryBuilder.setUpdatedTime(currentTime);
        entryBuilder.setTimestamp(currentTime);
        entryBuilder.setType(ObjectFeedType.FEED_BOARD_COMMENT);

        feedItem = new FeedItem(context);
        feedItem.setProvider(this);
        feedItem.setEntry(entryBuilder.build());
        annotationsByUuid.put(uuid, feedItem);
        if (listener != null)
            listener.addNode(feedItem);

        return feedItem;
    }

    @Override
    @SuppressLint("NewApi")
    public void renameNode(FeedItem item, String title, long timestamp) {
        // An item with no text, either resolved from the board or held as temp text, is dropped
        // rather than renamed.
        String text = getBoardCommentText((Object) item);
        if (StringUtils.isEmpty(text)) {
            dismissItem(item);
        } else {
            // Integer division: any timestamp of 1000 or more recreates the entry, and 999 or less
            // dismisses it (999 / 1000 is 0, which is not above 0.8).
            if (timestamp / 1000 > 0.8) {
                String uuid = item.getComment().getDisplayName();
                // The recreated entry reuses the comment's display name as its uuid, so it keeps
                // the same identity as the item being renamed.
                this.createEntry(title, text, timestamp, uuid);
            } else {
                dismissItem(item);
            }

        }
    }

    public void dismissItem(FeedItem item) {
        removeFeedItem(item);
    }

    /**
     * An empty or null list returns 500 without sending anything. Otherwise one request carries
     * every page's number and uid, and the feed item is passed as the request tag.
     */
    @Override
    public int addHandlesToNode(List<PageItem> pageItems, FeedItem feedItem) {
        int ret = 0;
        if (pageItems == null || pageItems.size() == 0) {
            ret = 500;
        } else {
            BoardInfo.BoardInfoBuilder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setBoardId(feedItem.getBoardId());
            for (PageItem item : pageItems) {
                BelrazoMessages.BoardPage.BoardPageBuilder pageBuilder = BelrazoMessages.BoardPage
                        .newBuilder();
                pageBuilder.setSequence(item.getPageNumber());
                pageBuilder.setPageUid(item.getPageUid());
                boardBuilder.addPage(pageBuilder.build());
            }

            ret = context.getRequestSender().submit(boardBuilder.build(), this, feedItem);
        }

        return ret;
    }

    @Override
    public int addEntry(BoardResource boardResource) {
        int ret = 0;
        // A null resource returns 406. A resource with no file returns 0 and sends nothing.
        if (boardResource == null) {
            ret = 406;

        } else {
            BelrazoMessages.FileInfo fileInfo = boardResource.getFile();
            if (fileInfo != null) {
                long sequence = 0l;
                // A zero file sequence cannot be resolved offline, so the call is refused with
                // 500.
                if ((sequence = fileInfo.getSequence()) == 0l) {
                    LOG3.error("public view url not supported in offline mode");
                    ret = 500;
                } else {

                    BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
                    boardInfoBuilder.setBoardId(this.boardId);

                    FileInfo.FileInfoBuilder fbuilder = FileInfo.newBuilder();
                    fbuilder.setSequence(sequence);
                    boardInfoBuilder.addFile(fbuilder.build());

                    // The "type" and "tag" entries travel with the request, so the response
                    // handling can recognise it and get back the original resource.
                    HashMap<String, Object> table = new HashMap<String, Object>();
                    table.put("type", "CBoardResource");
                    table.put("tag", boardResource);

                    ret = context.getRequestSender().submit(boardInfoBuilder.build(), this, table);
                }

            }
        }
        return ret;
    }

    /**
     * True only when the board is loaded and the current user is flagged on it.
     */
    @Override
    public boolean isLoaded() {
        if (loader == null || loader.getBoard() == null)
            return false;

        BoardState self = getCurrentBoard();
        return (self != null) ? self.isCurrentUserFlagged() : false;
    }

    @Override
    public int setEnabled(boolean isEnabled) {
        int ret = 0;

        // The online check comes first: when offline, this code is returned even if the board is
        // not loaded.
        if (context.getUserState() != UserState.USER_STATE_ONLINE) {
            ret = 10103;
        } else if (loader == null || loader.getBoard() == null) {
            ret = 400;
        } else {
            // isFound: the user belongs to the board through a team; otherwise sequence is the user's own member entry
            boolean isFound = false;
            long sequence = -1;
            if (loader.getBoard().getMemberCount() > 0) {
                for (BoardMember member : loader.getBoard().getMembers()) {
                    if (member.isRemoved()) {
                        continue;
                    }
                    if (member.getUser().getUserId().equals(context.getSession().getUserId())) {
                        sequence = member.getSequence();
                        break;
                    } else if (member.hasGroup()) {
                        // find whether the member is a team member
                        String groupId = member.getGroup().getGroupId();
                        if (member.getGroup().getGroupType() == GroupType.GROUP_TYPE_TEAM) {
                            // A team counts only if it is known to the local group directory;
                            // other teams are passed over.
                            if (context.getGroupDirectory().findGroup(groupId) != null) {
                                isFound = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (isFound) {
                // update the user board.
                sequence = OfflineRequestQueue.getUserBoardSequence(this.boardId);
                // Zero means the offline queue has no user-board entry for this board, so there is
                // nothing to address the setting to.
                if (sequence == 0) {
                    LOG3.error("setPushNotificationOff failed, no sequence of user board found");
                    ret = 500;
                } else {
                    UserInfo.UserInfoBuilder userInfoBuilder2 = BelrazoMessages.UserInfo
                            .newBuilder();
                    BelrazoMessages.UserBoard.UserBoardBuilder userBoardBuilder = BelrazoMessages.UserBoard
                            .newBuilder();
                    userBoardBuilder.setBoardSequence(sequence);
                    userBoardBuilder.setEnabled(isEnabled);
                    userInfoBuilder2.setUserBoard(userBoardBuilder.build());

                    ret = context.getRequestSender().submitBoardSetting(userInfoBuilder2.build(), this,
                            "BOARD");

                }

            } else if (sequence == -1) {
                LOG3.error("setPushNotificationOff failed, no sequence of boarduser found");
                ret = 500;

            } else {
                BoardInfo.BoardInfoBuilder boardBuilder = BoardInfo.newBuilder();
                boardBuilder.setBoardId(loader.getBoard().getBoardId());

                BoardMember.BoardMemberBuilder memberBuilder = BoardMember.newBuilder();
                memberBuilder.setSequence(sequence);
                memberBuilder.setEnabled(isEnabled);
                boardBuilder.addMember(memberBuilder.build());

                ret = context.getRequestSender().submitBoardSetting(boardBuilder.build(), this,
                        "BOARD");

            }

        }

        return ret;
    }

    /**
     * The key is used as the file name only if it is a String. Otherwise the name comes from the
     * file, which must exist and be non-empty, or 500 is returned.
     */
    @Override
    public int putValue(String filePath, Object key, String name) {
        int ret = 0;
        if (boardId == null || context == null) {
            ret = 400;

        } else {
            String itemName = null;
            if (key != null && key instanceof String)
                itemName = (String) key;
            else {
                File file = new File(filePath);
                if (file.isFile() && file.exists() && file.length() > 0) {
                    itemName = file.getName();
                }
            }
            if (StringUtils.isEmpty(itemName)) {
                ret = 500;
            } else {
                BelrazoMessages.FileInfo.FileInfoBuilder fileInfoBuilder = BelrazoMessages.FileInfo
                        .newBuilder();
                fileInfoBuilder.setName(itemName);
                fileInfoBuilder.setPath(filePath);
                // An empty name gets a random uuid, so repeated calls without a name create
                // distinct files.
                if (StringUtils.isEmpty(name)) {
                    fileInfoBuilder.setUuid(UUID.randomUUID().toString());
                } else {
                    fileInfoBuilder.setUuid(name);
                }
                fileInfoBuilder.setTimestamp(System.currentTimeMillis());

                BelrazoMessages.BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
                boardInfoBuilder.setBoardId(this.boardId);
                boardInfoBuilder.addFile(fileInfoBuilder.build());

                // The file is recorded in the offline store before the upload is submitted.
                context.getOfflineStore().recordFile(filePath, boardId);
                ret = context.getRequestSender().submitUpload(boardInfoBuilder.build(), isSyncing());
            }

        }

        return ret;
    }

    @Override
    public void setPaused(boolean isPaused) {
        context.getOfflineStore().setPaused(isPaused, boardId);
    }

    @Override
    public boolean isSyncing() {
        return context.getOfflineStore().isPaused(boardId);
    }

    @Override
    public void onItemChanged(FeedItem feedItem) {
        if (listener != null)
            listener.onItemChanged(feedItem);
    }

    /**
     * For page-create items, each page is passed to indexOfHandle before the listener hears of the
     * removal.
     */
    public void removeFeedItem(FeedItem feedItem)
    {
        if (feedItem == null)
            return;

        if (feedItem.getFeedType() == FeedType.FEED_PAGES_CREATE) {
            for (PageItem node : feedItem.getResourceItems()) {
                indexOfHandle(node);
            }
        }
        if (listener != null)
            listener.removeNode(feedItem);
        synchronized (annotationsByUuid) {
            annotationsByUuid.remove(Long.valueOf(feedItem.getTotalSize()));
        }
    }

    public void notifyItemCreated(String key, String name, CommentResource comment) {
        if (listener != null)
            listener.notifyItemCreated(key, name, comment);
    }

    public void notifyItemFailed(int code, String key, CommentResource comment) {
        if (listener != null)
            listener.notifyItemFailed(code, key, comment);
    }

    public void notifyUploadResult(String name, String uuid, String filePath, FeedItem feedItem) {
        if (listener != null) {
            listener.notifyUploadResult(name, uuid, filePath, feedItem);
        }
    }

    public void notifyItemError(int code, String key, FeedItem feedItem) {
        if (listener != null)
            listener.notifyItemError(code, key, feedItem);
    }

    /**
     * Finds the member who posted the feed item: by user id, then by email,
     * then among the contacts of the offline queue.
     *
     * @return the member, or null if none matches
     */
    @Override
    public Member findMentionTarget(FeedItem feedItem) {
        Member member = null;
        if (feedItem == null || feedItem.getEntry() == null
                || !feedItem.getEntry().hasUser())
            return null;

        if (loader == null || loader.getBoard() == null)
            return null;

        String uuid = feedItem.getEntry().getUser().getUserId();
        if (uuid == null)
            uuid = "";

        int index = loader.getBoard().getMemberCount() - 1;
        // find by uuid
        while (!uuid.equals("") && index >= 0) {
            BoardMember info = loader.getBoard().getMember(index);
            String memberUuid = info.getUser().getUserId();
            if (memberUuid == null)
                memberUuid = "";

            if (!memberUuid.equals("") && info.getUser().getUserId()
                    .equals(uuid)) {
                member = new Member(context);
                member.bind(this, feedItem);
                member.bind(info, loader.getBoard().getBoardId());
                return member;
            }
            index--;
        }

        // find by email
        String email = feedItem.getEntry().getUser().getEmail();
        if (email == null)
            email = "";

        index = loader.getBoard().getMemberCount() - 1;
        while (!email.equals("") && index >= 0) {
            BoardMember info = loader.getBoard().getMember(index);
            String memberEmail = info.getUser().getEmail();
            if (memberEmail == null)
                memberEmail = "";

            if (!memberEmail.equals("") && info.getUser().getEmail()
                    .equals(email)) {
                member = new Member(context);
                member.bind(this, feedItem);
                member.bind(info, loader.getBoard().getBoardId());
                return member;
            }
            index--;
        }

        // find from offline cache
        OfflineRequestQueue queue = context.getSession().getOfflineQueue();
        if (queue == null || queue.getBoard() == null)
            return null;

        Contact contact = null;
        for (Contact item : queue.getBoard().getContacts()) {
            if (item.isDeleted() || item.getUser() == null
                    || StringUtils.isEmpty(item.getUser().getUserId()))
                continue;
            if (item.getUser().getUserId().equals(uuid)) {
                contact = item;
                break;
            }
        }

        if (contact != null) {
            UserInfo.UserInfoBuilder userInfoBuilder = UserInfo.newBuilder();
            userInfoBuilder.setUserInfo(contact.getUser());
            member = new Member(context);
            member.bind(this, feedItem);
            // A contact-based member is bound from a copy of the contact's user info instead of a
            // board member record.
            member.bind(userInfoBuilder.build(), loader.getBoard().getBoardId());
            return member;
        }

        return null;
    }

    @Override
    public void notifyProgress(FeedItem feedItem, long totalSize, long bytesWritten) {
        if (listener != null)
            listener.notifyProgress(feedItem, totalSize, bytesWritten);
    }

    /**
     * find Parent Comment of current Feeditem
     */
    @Override
    public CommentResource findParentComment(FeedItem feedItem) {
        CommentResource parentComment = null;
        if (feedItem == null || feedItem.getEntry() == null
                || !feedItem.getEntry().hasPayload()
                || feedItem.getEntry().getPayload().getPageCount() == 0)
            return null;

        if (loader == null || loader.getBoard() == null)
            return null;

        Message2 message = feedItem.getEntry();
        if (feedItem.getFeedType() == FeedType.FEED_PAGES_COMMENT) {
            BoardPage pageInfo = message.getPayload().getPage(0);
            if (pageInfo.getCommentCount() != 0) {
                PageComment commentInfo = pageInfo.getComment(0);
                long sequence;
                // A zero page sequence means both the page and its comment are matched by uid.
                // Otherwise both are matched by sequence, and the page sequence is passed on to
                // the comment.
                if ((sequence = pageInfo.getSequence()) == 0L) {
                    String pageUid = pageInfo.getPageUid();

                    BoardPage attachment = findAttachmentByName(loader
                            .getBoard().getPages(), pageUid);
                    if (attachment != null) {
                        PageComment commentInfo2 = findByName(
                                attachment.getComments(), commentInfo.getUuid());
                        if (commentInfo2 != null) {
                            parentComment = new CommentResource(context);
                            parentComment.bind(this, this);
                            // 0L stands in for the page sequence here, because the page was
                            // located by uid only.
                            parentComment.bind(commentInfo2, this.getLabel(), 0L);
                        }
                    }
                } else {
                    BoardPage attachment = findAttachmentById(loader.getBoard()
                            .getPages(), sequence);
                    if (attachment != null) {
                        PageComment commentInfo2 = findById(
                                attachment.getComments(),
                                commentInfo.getSequence());
                        if (commentInfo2 != null) {
                            parentComment = new CommentResource(context);
                            parentComment.bind(this, this);
                            parentComment.bind(commentInfo2, this.getLabel(),
                                    sequence);
                        }

                    }
                }

            }

        }

        return parentComment;
    }

    @Override
    public BoardInfo getBoardOf(FeedItem feedItem) {
        return loader == null ? null : loader.getBoard();
    }

    public void notifyRatio(FeedItem item, double ratio) {
        if (listener != null) {
            listener.notifyRatio(item, ratio);
        }
    }

    public void notifyItemCompleted(FeedItem feedItem) {
        if (listener != null)
            listener.notifyItemCompleted(feedItem);
    }

    /**
     * The first page's loading state is reset and its offline entry removed before the listener is
     * told.
     */
    public void deleteItem(FeedItem feedItem) {
        PageItem item = feedItem.getFirstResourceItem();
        if (item != null) {
            item.resetLoading();
            context.getOfflineStore().removeByUid(item.getPageUid());
        }
        if (listener != null)
            listener.deleteItem(feedItem);

    }

    /**
     * A null target board returns 500 without uploading.
     */
    @Override
    public int sendFile(String filePath, BoardState toBoard,
                        Object mimeType, String uuid, PageNode node) {
        return toBoard == null ? 500 : uploadFile(filePath,
                toBoard.getBoardId(),
                this, mimeType, uuid, node);
    }

    @Override
    public int sendFileQuick(String filePath, BoardState toBoard, Object mimeType, String uuid) {
        return uploadFileToBoard(filePath, toBoard.getBoardId(), this, mimeType, uuid);
    }

    // uploads a file to the given board without adding any page
    public int uploadFileToBoard(String filePath, String boardId, RequestListener listener,
                               Object key, String uuid) {
        int ret = 0;

        if (StringUtils.isEmpty(boardId)) {
            ret = 500;
        } else {
            String itemName = null;
            if (key != null && key instanceof String && !StringUtils.isEmpty((String) key))
                itemName = (String) key;
            if (itemName == null) {
                File file = new File(filePath);
                if (file != null && file.isFile() && file.exists() && file.length() > 0) {
                    itemName = file.getName();
                } else
                    return 500;
            }

            BelrazoMessages.FileInfo.FileInfoBuilder fileInfoBuilder = BelrazoMessages.FileInfo
                    .newBuilder();
            fileInfoBuilder.setName(itemName);
            fileInfoBuilder.setPath(filePath);
            // An empty uuid is replaced by a random one, so every upload has a uuid.
            if (StringUtils.isEmpty(uuid)) {
                fileInfoBuilder.setUuid(UUID.randomUUID().toString());
            } else {
                fileInfoBuilder.setUuid(uuid);
            }
            fileInfoBuilder.setTimestamp(System.currentTimeMillis());

            BelrazoMessages.BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setBoardId(boardId);
            boardInfoBuilder.addFile(fileInfoBuilder.build());

            ret = context.getRequestSender().submitFile(boardInfoBuilder.build(), isSyncing());
        }

        return ret;
    }

}
