package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.board.BinderTypes.AccessLevel;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.ObjectFeed;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.BoardMeta;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.ResourceInfo;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupMember;
import com.belrazo.proto.BelrazoMessages.GroupUserStatus;
import com.belrazo.proto.BelrazoMessages.GroupType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.annotation.SuppressLint;
import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.UserState;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.request.RequestListener;
import com.belrazo.binder.storage.LocalFileStore;
import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.BoardReference;
import com.belrazo.proto.BelrazoMessages.Contact;
import com.belrazo.proto.BelrazoMessages.HandleRef;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.BoardResourceStatus;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.Token;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserSelection;
import com.belrazo.proto.BelrazoMessages.BoardComment;
import com.belrazo.proto.BelrazoMessages.BoardEntry;
import com.belrazo.proto.BelrazoMessages.RequestParamType;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.FeedEntry;
import com.belrazo.proto.BelrazoMessages.MemberRef;
import com.belrazo.proto.BelrazoMessages.PageRef;
import com.belrazo.proto.BelrazoMessages.PageType;
import com.belrazo.proto.BelrazoMessages.ResourceItem;
import com.belrazo.proto.BelrazoMessages.ResourceType;
import com.belrazo.proto.BelrazoMessages.SequenceItem;
import com.belrazo.proto.BelrazoMessages.ServerMessage;
import com.belrazo.proto.BelrazoMessages.TextFormat;
import com.belrazo.proto.BelrazoMessages.UserSession;
import com.belrazo.proto.BelrazoMessages.RequestItem;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import java.io.File;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

// Keeps the content of an open binder in memory: it syncs page groups, folders, pages, members,
// files, todos and feeds from board updates and tells the listener what changed.
/**
 * Decides which feed entries to show by checking them against the board in the session state and
 * the local page and attachment caches.
 *
 * Cache of one binder's folders, records, feeds and annotations, kept in concurrent maps and
 * synced from board data. Request methods return 500 when their input is rejected; otherwise they
 * return what the request queue returns.
 *
 * Builds BoardInfo requests for file and page operations on boardId and hands them to the request
 * manager. pageGroupsById and pageGroupsByKey hold the cached file groups used by the listing and
 * create methods.
 *
 * Page, page group, feed and page view indexes for one board, keyed mostly by client uuid.
 * pagesById stays null until built.
 *
 * Caches for an open binder, plus the callbacks that route progress, errors and server responses
 * to the listener. Each callback picks its path from the runtime type of its tag, and then, for
 * String or Map tags, from the tag's text or its "type" entry.
 *
 * Session-level cache for one board. Lookups read from the loaded board snapshot or from the
 * concurrent maps below, and upload callbacks are routed to observers keyed by client UUID.
 * Request methods return 400 when boardId or client is missing and 10002 while requests are still
 * queued.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class BinderCache extends BinderSession {
    private static final Logger LOG = LoggerFactory.getLogger(BinderCache.class);

    public static final Comparator<PageGroupItem> PAGE_GROUP_COMPARATOR = new PageGroupComparator();

    // the account listener will listen board events
    /**
     * While this is null, listener callbacks are skipped. Every notification in this class checks
     * it first.
     * May be null; every callback checks it before use.
     */
    protected AccountListener listener = null;

    /* internal cache */
    /**
     * Keyed by page client uuid.
     */
    protected ConcurrentHashMap<String, PageItem> pagesByUuid = new ConcurrentHashMap<String, PageItem>();
    /**
     * Stays null until assigned elsewhere; cleanup resets it to null.
     * Stays null until buildIdIndex fills it. Only pagesByUuid is created eagerly.
     * Starts null. While it is null, pages are indexed only by client uuid.
     */
    protected ConcurrentHashMap<Long, PageItem> pagesById = null;

    private ConcurrentHashMap<String, BasePage> basePages = new ConcurrentHashMap<String, BasePage>();

    private ConcurrentHashMap<String, BaseTodoManager> todoManagers =
            new ConcurrentHashMap<String, BaseTodoManager>();

    /**
     * getSummaryById reads this map by user id.
     */
    protected ConcurrentHashMap<Long, Member> boardsById = new ConcurrentHashMap<Long, Member>();

    private ConcurrentHashMap<String, BoardItem> attachmentsByKey =
            new ConcurrentHashMap<String, BoardItem>();

    // used for internal cache
    private ConcurrentHashMap<Object, Object> cache = new ConcurrentHashMap<Object, Object>();

    private ConcurrentHashMap<String, HashMap<String, Object>> pendingMetaByKey =
            new ConcurrentHashMap<String, HashMap<String, Object>>();

    protected ConcurrentHashMap<String, CommentResource> attachmentsByName =
            new ConcurrentHashMap<String, CommentResource>();

    /* favorites, resources & pinned */
    /**
     * Feeds are keyed by their sequence as text once it is nonzero (sequence 42 is stored under
     * "42"). Before that they are keyed by their item title.
     * Keyed by resource client UUID for rollback progress, and by title key when a feed is
     * processed.
     */
    protected ConcurrentHashMap<String, FeedItem> annotationsByUuid =
            new ConcurrentHashMap<String, FeedItem>();

    protected ConcurrentHashMap<Long, FeedItem> annotationsById =
            new ConcurrentHashMap<Long, FeedItem>();


    protected ConcurrentHashMap<Long, FeedItem> elementsBySeq =
            new ConcurrentHashMap<Long, FeedItem>();

    protected ConcurrentHashMap<String, List<FeedItem>> feedListsByPageKey =
            new ConcurrentHashMap<String, List<FeedItem>>();


    /**
     * Lists are copy-on-write, so notifyFeedRemoved can iterate one while syncFeeds appends to it.
     */
    protected ConcurrentHashMap<String, List<FeedItem>> annotationListsByUuid =
            new ConcurrentHashMap<String, List<FeedItem>>();

    // folders
    /**
     * Keyed by the folder's uuid, by the load, syncFolderTree and listContexts alike.
     * CREATEFOLDER reads this map by the id of a root page group.
     */
    protected ConcurrentHashMap<String, PageNode> foldersById =
            new ConcurrentHashMap<String, PageNode>();

    // pagegroup
    /**
     * Overlay groups for pages outside any group, keyed by the page's client uuid.
     */
    protected ConcurrentHashMap<String, PageGroupItem> pageGroupsByKey =
            new ConcurrentHashMap<String, PageGroupItem>();

    private ConcurrentHashMap<Long, FeedItem> feedsByLongKey =
            new ConcurrentHashMap<Long, FeedItem>();

    private ConcurrentHashMap<Long, FeedItem> boardFeedsById =
            new ConcurrentHashMap<Long, FeedItem>();

    private boolean loaded = false;

    /**
     * Zero means no feed time has been seen yet.
     */
    private long boardFeedTime = 0L;

    private String boardTitle = "";

    private String boardLabel = "";

    private boolean active = false;


    /**
     * COPYFILES reads this map by a file's local id.
     */
    private ConcurrentHashMap<String, PageGroupItem> pageGroupsById = new ConcurrentHashMap<String, PageGroupItem>();

    public static final Comparator<PageGroupItem>
            ITEM_ORDER = new DownloadItemComparator();

    protected ConcurrentHashMap<Long, FeedItem> annotationsByCommentId = new ConcurrentHashMap<Long, FeedItem>();

    private ConcurrentHashMap<String, BaseTodoManager> feedObservers = new ConcurrentHashMap<String, BaseTodoManager>();

    /**
     * Keyed by page client UUID and reached from upload progress callbacks.
     */
    private ConcurrentHashMap<String, BasePage> commentsByKey = new ConcurrentHashMap<String, BasePage>();

    private ConcurrentHashMap<String, BoardState> binderItems = new ConcurrentHashMap<String, BoardState>();

    private ConcurrentHashMap<Object, Object> objectMap = new ConcurrentHashMap<Object, Object>();

    /**
     * Keyed by resource client UUID. Each value maps "tag" to the uploaded FileInfo.
     */
    private ConcurrentHashMap<String, HashMap<String, Object>> pendingConversionTags = new ConcurrentHashMap<String, HashMap<String, Object>>();

    private static final Logger logger = LoggerFactory.getLogger(BinderCache.class);

    protected ConcurrentHashMap<Long, BoardObject> entitiesById = new ConcurrentHashMap<>();

    public BinderCache(BinderManager mgr) {
        super(mgr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRequest(AccountListener listener) {
        // A null listener is ignored and keeps the previous one. The wrapper lets cleanup detach
        // the callback without replacing the field.
        if (listener != null) {
            this.listener = new ListenerWrapper(listener);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRequestFor(AccountListener listener, BoardState fakeBoard) {
        // Defaults to a normal load with feeds.
        handleRequestForFlag(listener, fakeBoard, false);
    }



    @Override
    public void handleRequestForFlags(AccountListener listener, BoardState fakeBoard, boolean silentLoad,
            boolean loadFeeds) {
        if (listener != null) {
            this.listener = new ListenerWrapper(listener);
        }
        // Registered with the user session here and removed again in cleanup.
        this.client.getUserSession().getUserInfoFor(this);
        // loaded gates both matchesPageGroup and the page-group pass in reload.
        this.loaded = silentLoad;
        // Only these maps are cleared before the reload is posted; the other indexes keep their
        // entries until they are overwritten or cleanup runs.
        pagesByUuid.clear();
        pageGroupsById.clear();
        boardsById.clear();
        attachmentsByKey.clear();
        basePages.clear();
        todoManagers.clear();
        cache.clear();
        attachmentsByName.clear();
        annotationsByUuid.clear();
        // Subscribing comes after loaded and the maps are set: its answer reloads the board on the
        // reactor thread (onQueueCleared), and may come before this method returns.
        if (fakeBoard != null) {
            super.setBoardId(fakeBoard.getBoardUid());
        }
        // Loading runs later on the Reactor, so the cleared maps stay empty until the task
        // executes.
        ForcedReloadTask taskx = new ForcedReloadTask(this, "initBoardContentsWithNotifyView", loadFeeds);
        Reactor.getInstance().post(taskx);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        if (this.board != null && this.board.getBoard() != null) {
            // Refreshing is only requested once board data is present.
            client.getHeartbeatManager().addPendingBoard(this.boardId);
        }
    }


    @Override
    public void handleRequestForFlag(AccountListener listener, BoardState fakeBoard, boolean silentLoad) {
        handleRequestForFlags(listener, fakeBoard, silentLoad, true);

    }

    /**
     * reload the whole board
     * 
     * @param listener the account listener
     * @param fakeBoard board info
     */
    @Override
    public void sendRequest(AccountListener listener, BoardState fakeBoard) {
        // Silent means the board is marked loaded and feeds are not loaded.
        handleRequestForFlags(listener, fakeBoard, true, false);
    }

    /**
     * reload the board data
     * 
     * @param listener the account listener
     * @param fakeBoard board info
     */
    @Override
    public void cancelRequest(final AccountListener listener, BoardState fakeBoard) {
        this.handleRequestForFlags(listener, fakeBoard, false, false);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void switchBoard(String boardid) {
        super.switchBoard(boardid);
        ReloadTask taskx = new ReloadTask(this, "initBoardContentsWithNotifyView");
        Reactor.getInstance().post(taskx, true);
    }

    @Override
    public void cleanup() {
        for (String key : basePages.keySet()) {
            BasePage page = basePages.get(key);
            page.release();
        }
        basePages.clear();
        if (pagesById != null) {
            pagesById.clear();
            pagesById = null;
        }

        for (String key : todoManagers.keySet()) {
            BaseTodoManager ttx = todoManagers.get(key);
            ttx.clear();
        }
        client.getEventDispatcher().cancelRequests(this);
        todoManagers.clear();

        if (this.listener != null) {
            ((ListenerWrapper) this.listener).setListener(null);
        }
        pendingMetaByKey.clear();
        pagesByUuid.clear();

        for (FeedItem anot : annotationsByUuid.values()) {
            anot.release();
        }

        annotationsByUuid.clear();

        attachmentsByKey.clear();

        pagesByUuid.clear();
        attachmentsByName.clear();
        annotationsById.clear();

        feedListsByPageKey.clear();


        elementsBySeq.clear();
        annotationListsByUuid.clear();
        pageGroupsByKey.clear();
        pageGroupsById.clear();
        foldersById.clear();
        boardsById.clear();

        client.getUserSession().removeUserListener(this);

        // The parent cleanup runs last, after every index is emptied and the session no longer
        // lists this board.
        super.cleanup();
    }

    @Override
    public String getLabel() {
        return this.boardId;
    }

    @Override
    public String getKey() {
        if (this.board != null && this.board.getBoard() != null) {
            return this.board.getBoard().getName();
        } else {
            return null;
        }
    }

    @Override
    public String getThumbnailUrl() {
        // A thumbnail known to the heartbeat manager takes precedence over the board's own
        // resource.
        String thumbUrl = client.getHeartbeatManager().getLocalId(boardId);
        if (StringUtils.isNotEmpty(thumbUrl)) {
            return thumbUrl;
        }
        if (this.board == null) {
            return null;
        }

        BoardInfo info = this.board.getBoard();
        FileInfo thumbResouce = null;
        if (info != null) {
            thumbResouce = this.findResourceById(info.getResourceList(), info.getThumbnailSequence());
        }
        if (thumbResouce != null) {
            if (thumbResouce.hasPath()) {
                // A resource with an empty path yields no link.
                if (thumbResouce.getPath().length() == 0) {
                    return null;
                }

                // For board "b1" and resource sequence 7, this gives "/board/b1/7".
                String meetUrl = "/board/" + this.boardId + "/" + thumbResouce.getSequence();
                return buildMeetLink(thumbResouce.getPath(), meetUrl, (Object) "BOARDTHUMB");
            }
        }

        return null;
    }

    @Override
    public int getMemberCount() {
        return this.boardsById.size();
    }



    @Override
    public AccessLevel getSortOrder() {
        // With no manager or board data, access is reported as none.
        if (this.client == null || this.board == null
                || this.board.getBoard() == null) {
            return AccessLevel.BOARD_NO_ACCESS;
        }
        BoardInfo info = this.board.getBoard();
        String userId = this.client.getUserSession().getUserId();
        if (StringUtils.isEmpty(userId)) {
            return AccessLevel.BOARD_NO_ACCESS;
        }
        // members reached through an org group are collected apart from the direct member
        BoardMember primary = null;
        List<BoardMember> list = new ArrayList<BoardMember>();
        for (BoardMember boardMember : info.getMembersList()) {
            if (boardMember.getIsDeleted()) {
                continue;
            }
            if (boardMember.hasGroup() && boardMember.getGroup().hasType()
                    && boardMember.getGroup().getType() == GroupType.GROUP_TYPE_ORG) {
                // Members whose group is of type org never contribute access.
                continue; // the root org is left out of the access check
            }
            if (boardMember.hasGroup() && boardMember.getGroup().hasId()) {
                GroupInfo orgInfo = this.client.getContactManager()
                        .findGroup(boardMember.getGroup().getId());
                // A group unknown to the contact manager grants nothing. Either way, the continue
                // below keeps group entries from being treated as direct memberships.
                if (orgInfo != null) {
                    for (GroupMember groupMember : orgInfo.getMembersList()) {
                        if (!groupMember.getIsDeleted()
                                && groupMember.getStatus() == GroupUserStatus.GROUP_MEMBER
                                && (groupMember.hasUser() && groupMember.getUser().hasId()
                                        && groupMember.getUser().getId().equals(userId))) {
                            list.add(boardMember);
                            break;
                        }
                    }
                }
                continue;
            }

            // Without a direct match, only group grants can give access.
            if (boardMember.hasUser() && boardMember.getUser().hasId()
                    && boardMember.getUser().getId().equals(userId)) {
                primary = boardMember;
            }
        }

        if (list.size() > 0) {
            // After sorting with VersionComparator, only the first group entry's access type is
            // used. The other matching groups are ignored.
            Collections.sort(list, new VersionComparator(this));
            BoardAccessType groupAccess = list.get(0).getAccessType();
            if (primary != null) {
                BoardAccessType primaryAccess = primary.getAccessType();
                // The higher protocol number wins between the best group grant and the direct
                // membership, and a tie goes to the direct one. For example, group number 3
                // against direct number 2 returns the group's level.
                return groupAccess.getNumber() > primaryAccess.getNumber()
                        ? AccessLevel.valueOf(groupAccess.name())
                        : AccessLevel.valueOf(primaryAccess.name());
            }
            return AccessLevel.valueOf(groupAccess.name());
        }
        return primary != null ? AccessLevel.valueOf(primary.getAccessType().name())
                : AccessLevel.BOARD_NO_ACCESS;
    }

    @Override
    public boolean isOpen() {
        // This relies on AccessLevel declaration order: every level at or after BOARD_READ_WRITE
        // counts as able to edit.
        return getCurrentAccess().ordinal() >= AccessLevel.BOARD_READ_WRITE.ordinal();
    }



    /**
     * Takes the highest level among the current user's joined direct memberships and any team or
     * org group member with an entry that matches. Returns BOARD_NO_ACCESS when nothing matches.
     */
    private AccessLevel getCurrentAccess() {

        AccessLevel maxPriv = AccessLevel.BOARD_NO_ACCESS;
        for (Member curMember : this.getSummaries()) {
            if (curMember.getUserId() != null
                    && curMember.getUserId().equals(client.getUserSession().getUserId())
                    && curMember.isJoined()) {
                AccessLevel priv = curMember.getAccessLevel();
                if (priv.ordinal() > maxPriv.ordinal()) {
                    maxPriv = priv;
                }
                // Owner and read-write end the scan at once, so a later member entry can never
                // lower or change the result.
                if (priv == AccessLevel.BOARD_OWNER || priv == AccessLevel.BOARD_READ_WRITE) {
                    return priv;
                }
            }
            if (!curMember.isTeam() && !curMember.isOrgGroup()) {
                continue;
            }
            // a team or group grants its access level when one of its entries matches
            for (MemberEntry m : curMember.getTeam().getMembers()) {
                if (m != null && m.matchesSearch()) {
                    if (curMember.getAccessLevel().ordinal() > maxPriv.ordinal()) {

                        maxPriv = curMember.getAccessLevel();
                        // These breaks leave only the entry loop; the scan over the remaining
                        // members still continues.
                        if (maxPriv == AccessLevel.BOARD_OWNER) {
                            break;
                        }
                        if (maxPriv == AccessLevel.BOARD_READ_WRITE) {
                            break;
                        }

                    }
                }
            }
        }
        return maxPriv;
    }

    @Override
    public long resolveId(PageItem page) {
        // A page sequence of 0 is treated as unassigned and triggers the fallback lookup.
        long boardId = page == null || page.getPage() == null ? 0L : page.getPage().getSequence();
        if (boardId == 0L) {
            return this.getPageIdOf(page.getUuid());
        }
        return boardId;
    }


    /**
     * Always false before the board is marked loaded. With no current group, this is true when the
     * page names a known page group. With a group, the page's own group uuid is compared, or else
     * the group uuid of the overlay stored under the page uuid.
     */
    private boolean matchesPageGroup(PageItem page, PageGroupItem currentGroup) {

        boolean matchesGroup = false;
        if (!loaded) {
            return false;
        }
        if (currentGroup == null) {
            String groupUid = page.getPageGroupUuid();
            if (!StringUtils.isEmpty(groupUid)) {
                PageGroupItem tailGroup = this.pageGroupsById.get(groupUid);
                matchesGroup = tailGroup != null;
            }
        } else {
            String groupUid = page.getPageGroupUuid();
            if (StringUtils.isEmpty(groupUid)) {
                PageGroupItem preGroup = this.pageGroupsByKey.get(page.getUuid());

                if (preGroup != null) {
                    if (StringUtils.isNotEmpty(preGroup.getGroupUuid())) {
                        matchesGroup = preGroup.getGroupUuid().equals(currentGroup.getGroupUuid());
                    }
                }
            } else {
                matchesGroup = groupUid.equals(currentGroup.getGroupUuid());
            }
        }
        return matchesGroup;
    }

    /**
     * The reload tasks end the loading once the reload is done: the board counts as loaded from
     * then on (see handleRequestForFlags).
     */
    void setLoading(boolean loading) {
        this.loaded = !loading;
    }

    /**
     * Loads the board contents; ReloadTask and ForcedReloadTask run it from the Reactor, append
     * loading the feeds too.
     */
    void reload(boolean notifyView, boolean append) {
        if (this.board == null) {
            return;
        }
        if (this.board.getBoard() == null) {
            return;
        }
        LOG.debug("LOADBOARD-initBoardContentsWithNotifyView: start load board");
        // boardFeedTime is taken from the thumbnail sequence.
        this.boardFeedTime = this.board.getBoard().getThumbnailSequence();
        this.boardTitle = this.board.getBoard().getName();
        this.active = BoardState.isActiveBoard(this.board.getBoard());
        // This must run before the page loop, because it fills pageGroupsById, which
        // matchesPageGroup reads to decide whether a page already belongs to a group.
        this.loadTodoItems();
        // pages
        if (this.board.getBoard().getPagesCount() != 0) {
            for (BoardPage page : this.board.getBoard().getPagesList()) {
                if (page.getIsDeleted()) {
                    continue;
                }
                if (!page.hasUuid()) {
                    continue;
                }


                PageItem item = new PageItem(client);
                item.setLoader(this);
                item.setPage(page, boardId);
                pagesByUuid.put(page.getUuid(), item);
                // When loaded, pages that belong to a known page group get no overlay of their
                // own; they surface through the page-group pass below.
                if (loaded) {
                    if (this.matchesPageGroup(item, null)) {
                        continue;
                    }
                }
                // Every other page is wrapped in a one-page overlay group keyed by the page uuid.
                // Its group uuid and page group uuid are both that page uuid, which is what
                // matchesPageGroup compares against.
                PageGroupItem aitt = new PageGroupItem(client);
                aitt.setLoader(this);
                BoardPageGroup.Builder iib = BoardPageGroup.newBuilder();
                String pid = page.getUuid();
                iib.setUuid(pid);
                aitt.setPageGroup(iib.build(), boardId);
                BoardPage.Builder bpbb = BoardPage.newBuilder();
                bpbb.mergeFrom(page);
                bpbb.setPageGroupUuid(pid);
                aitt.setPage(bpbb.build(), boardId);
                aitt.setGroupOverlay(true);
                pageGroupsByKey.put(page.getUuid(), aitt);
                if (notifyView && listener != null) {
                    listener.onPageItemCreated(item);
                }
            }
        }

        if (this.board.getBoard().getTodosCount() > 0) {
            for (BoardTodo todo : this.board.getBoard().getTodosList()) {
                if (todo.getIsDeleted()) {
                    continue;
                }
                if (StringUtils.isEmpty(todo.getClientUuid())) {
                    continue;
                }
                BoardItem item = new BoardItem(client);
                item.setSources(this, this, boardId);
                item.setItem(todo);
                attachmentsByKey.put(todo.getClientUuid(), item);
                if (notifyView && listener != null) {
                    listener.onBoardItemCreated(item);
                }
            }
        }
        // page groups
        if (loaded) {
            Map<String, PageItem> pageItemTable = new HashMap<String, PageItem>();
            synchronized (this.pages) {

                for (RankedItem item : this.pages) {
                    String insid = item.getName();
                    PageItem pageX = pagesByUuid.get(insid);
                    if (pageX != null) {
                        String pageGroupUid = pageX.getPageGroupUuid();
                        if (StringUtils.isEmpty(pageGroupUid)) {
                            continue;
                        }
                        // The first page met in rankedItems order becomes the group's page; later
                        // pages of the same group are ignored.
                        PageItem pageGroupItem = pageItemTable.get(pageGroupUid);
                        if (pageGroupItem == null) {
                            pageItemTable.put(pageGroupUid, pageX);
                        }
                    }
                }

                Set<String> keysX = new HashSet<String>();
                for (String key : pageGroupsById.keySet()) {
                    PageGroupItem groupItem = pageGroupsById.get(key);
                    String pageUid = groupItem.getGroupUuid();
                    if (StringUtils.isNotEmpty(pageUid)) {
                        PageItem pageItem = pageItemTable.get(pageUid);
                        // A group with no ranked page and no cover page loses its page and is
                        // collected for removal. The removal happens only after the scan.
                        if (pageItem == null && groupItem.getPage() == null) {

                            keysX.add(pageUid);
                            groupItem.setPage((BoardPage) null, boardId);
                        } else {
                            if (pageItem != null) {
                                groupItem.setPage(pageItem.getPage(), boardId);
                                if (notifyView && listener != null) {
                                    listener.onPageItemCreated((PageItem) groupItem);
                                }
                            }

                        }
                    }
                }
                for (String keyx : keysX) {
                    pageGroupsById.remove(keyx);
                }

            }
        }

        if (this.listener != null) {
            this.listener.onLoadComplete();
        }
        // members
        if (this.board.getBoard().getMembersCount() != 0) {
            for (BoardMember bm : this.board.getBoard().getMembersList()) {
                if (bm.getIsDeleted()) {
                    continue;
                }
                // Only invited or joined members are indexed, so getMemberCount counts just those.
                if (bm.getStatus() == BoardUserStatus.BOARD_INVITED
                        || bm.getStatus() == BoardUserStatus.BOARD_MEMBER) {
                    Member boarder = new Member(client);
                    boarder.setLoader(this);
                    boarder.setMember(bm, boardId);
                    boardsById.put(bm.getSequence(), boarder);
                    if (notifyView && listener != null) {
                        listener.onMemberAdded(boarder);
                    }
                }
            }
        }
        // comment resource
        List<Comment> chatLines = chatLines(this.board.getBoard());
        if (!chatLines.isEmpty()) {
            for (Comment bf : chatLines) {
                if (bf.getDeleted()) {
                    continue;
                }
                CommentResource acmnt = new CommentResource(client);
                acmnt.bind(this, this);
                acmnt.bindComment(bf, boardId, 0L);
                // Files are keyed by display name, so a later file with the same display name
                // replaces the earlier one.
                attachmentsByName.put(CommentResource.displayNameOf(bf), acmnt);
                if (notifyView && listener != null) {
                    listener.onCommentCreated(acmnt);
                }
            }

        }
        // load the feeds.
        if (append) {
            if (this.board.getBoard().getFeedsCount() != 0) {
                for (ObjectFeed fib : this.board.getBoard().getFeedsList()) {
                    if (isFilteredFeed(fib, false)) {
                        continue;
                    }
                    FeedItem item = new FeedItem(client);
                    item.setProvider(this);
                    item.setEntry(fib);
                    String key = this.getItemTitle(fib);
                    long numeric = fib.getSequence();
                    long inst = this.getCommentIdOf(fib);
                    // Only board comment feeds carrying a comment yield a positive id; every other
                    // feed gives -1 and is not indexed here.
                    if (inst > 0L) {
                        annotationsById.put(inst, item);
                    }

                    if (isTodoItem((Object) item)) {
                        String tkkey = this.getItemTitle((Object) item);
                        if (!StringUtils.isEmpty(tkkey)) {
                            List<FeedItem> feedList = annotationListsByUuid.get(tkkey);
                            if (feedList == null) {
                                // Copy-on-write lists let readers iterate without locking while
                                // loading appends to them.
                                feedList = new CopyOnWriteArrayList<FeedItem>();
                                annotationListsByUuid.put(tkkey, feedList);
                            }
                            // the board loads again when its subscription answers: a feed listed
                            // by the earlier load stays the one object that the to-do holds
                            FeedItem listed = null;
                            for (FeedItem f : feedList) {
                                if (f.getSequenceNumber() > 0 && f.getSequenceNumber() == fib.getSequence()) {
                                    listed = f;
                                }
                            }
                            if (listed != null) {
                                listed.setEntry(fib);
                            } else {
                                feedList.add(item);
                            }
                        }
                        continue;
                    }

                    long seq = this.getPageIdOf(fib);
                    // Only page-create and email-receive feeds with a file give a positive id.
                    if (seq > 0L) {
                        this.elementsBySeq.put(seq, item);
                    }

                    // Feeds are keyed by their sequence as a decimal string when it is positive,
                    // for example 42 becomes "42", and otherwise by title. loadBoardMeta looks
                    // feeds up with the same string form.
                    if (numeric > 0L) {
                        annotationsByUuid.put(numeric + "", item);
                    } else {
                        if (!StringUtils.isEmpty(key)) {
                            annotationsByUuid.put(key, item);
                        }
                    }
                    this.indexFeedMembers(item);
                }
            }

            // keep the latest feed of each list in annotationsByUuid
            for (String akkey : annotationListsByUuid.keySet()) {
                List<FeedItem> feedList = annotationListsByUuid.get(akkey);
                if (feedList != null && feedList.size() > 0) {
                    List<FeedItem> flist = new ArrayList<FeedItem>();
                    flist.addAll(feedList);
                    Collections.sort(flist, new FileSizeComparator(this));
                    FeedItem item = flist.get(flist.size() - 1);
                    String key = this.getItemTitle((Object) item);
                    long numericx = item.getSequence();
                    if (numericx > 0L) {
                        annotationsByUuid.put(numericx + "", item);
                    } else {
                        if (!StringUtils.isEmpty(key)) {
                            annotationsByUuid.put(key, item);
                        }
                    }
                }
            }
        }
        // This must follow the feed pass, since it attaches queued metas and resources only to
        // feeds already in annotationsByUuid. When append is false, only entries that are still
        // present can match.
        this.loadBoardMeta();
        LOG.debug("LOADBOARD-initBoardContentsWithNotifyView: load board done");
        this.refresh();
    }

    private void loadBoardMeta() {
        OfflineRequestQueue helper = this.client.getUserSession().getUserInfo();
        if (helper == null || helper.getUser() == null) {
            return;
        }
        // Only live queue entries whose board id equals this board's id are applied.
        for (BoardMeta bm : helper.getUser().getFavoritesList()) {
            if (bm.getDeleted()) {
                continue;
            }
            BoardInfo bi = bm.getBoard();
            String bid = bi.getId();
            if (StringUtils.isEmpty(bid)) {
                continue;
            }
            if (!bid.equals(boardId)) {
                continue;
            }
            // The first feed of the queued board supplies the key. That sequence must match the
            // decimal-string key written when the feeds were indexed.
            long seq = bi.getFeed(0).getSequence();
            FeedItem irx = this.annotationsByUuid.get(seq + "");
            if (irx != null) {
                irx.setBoardMeta(bm);
                this.feedsByLongKey.put(bm.getSequence(), irx);
            }
        }

        for (ResourceInfo br : helper.getUser().getMentionsList()) {
            if (br.getDeleted()) {
                continue;
            }
            BoardInfo bi = br.getBoard();
            String bid = bi.getId();
            if (StringUtils.isEmpty(bid)) {
                continue;
            }
            if (!bid.equals(this.boardId)) {
                continue;
            }
            long seq = bi.getFeed(0).getSequence();
            FeedItem irx = this.annotationsByUuid.get(seq + "");
            if (irx != null) {
                irx.setResourceInfo(br);
                this.boardFeedsById.put(br.getSequence(), irx);
            }
        }
    }

    private void loadTodoItems() {
        if (this.board.getBoard().getPageGroupsCount() != 0) {
            for (BoardPageGroup item : this.board.getBoard().getPageGroupsList()) {
                if (item.getDeleted()) {
                    continue;
                }
                if (StringUtils.isEmpty(item.getUuid())) {
                    continue;
                }
                PageGroupItem pgi = new PageGroupItem(client);
                pgi.setLoader(this);
                pgi.setElement(item, null, this.boardId);
                pageGroupsById.put(item.getUuid(), pgi);
            }
        }

        if (this.board.getBoard().getFoldersCount() != 0) {
            for (BoardPageGroup bpg : this.board.getBoard().getFoldersList()) {
                if (bpg.getDeleted()) {
                    continue;
                }
                String id = bpg.getUuid();
                PageNode inode = new PageNode(client);
                inode.init(null, this, this);
                inode.setPageData(bpg);
                foldersById.put(id, inode);
                this.loadTaskTree(inode);
            }
        }
    }


    /**
     * Walks the folder tree depth first. Each folder is registered before its children, and each
     * child node is initialised with its parent node.
     */
    private void loadTaskTree(PageNode node) {
        if (node.getPageData().getPageGroupsCount() != 0) {
            for (BoardPageGroup item : node.getPageData().getPageGroupsList()) {
                if (item.getDeleted()) {
                    continue;
                }
                if (StringUtils.isEmpty(item.getUuid())) {
                    continue;
                }
                PageGroupItem pgi = new PageGroupItem(client);
                pgi.setLoader(this);
                pgi.setElement(item, node, this.boardId);
                pageGroupsById.put(item.getUuid(), pgi);
            }

        }

        if (node.getPageData().getFoldersCount() != 0) {
            for (BoardPageGroup bpg : node.getPageData().getFoldersList()) {
                if (bpg.getDeleted()) {
                    continue;
                }
                String id = bpg.getUuid();
                PageNode inode = new PageNode(client);
                inode.init(node, this, this);
                inode.setPageData(bpg);
                this.foldersById.put(id, inode);
                this.loadTaskTree(inode);
            }
        }


    }


    /** The comment resources of this binder in the board given: a meeting binder's comments are its chat's lines. */
    private List<Comment> chatLines(BoardInfo info) {
        return this.board.getBoard().getIsSessionBoard() ? info.getCommentsList() : info.getFileList();
    }

    private void onBoardLoaded(boolean success) {
        // The listener is told only while board data is held.
        if (this.listener != null && this.board != null) {
            this.listener.onBoardLoaded(success);
        }
        LOG.debug("LOADBOARD onBoardLoadSuccess:" + success);
    }

    private void indexFeedMembers(FeedItem feed) {
        if (feed == null || feed.getFeedType() == null) {
            return;
        }
        FeedType ftv = feed.getFeedType();
        // Only these feed types index the pages they reference.
        if (ftv != FeedType.FEED_PAGES_CREATE
                && ftv != FeedType.FEED_PAGES_ANNOTATION
                && ftv != FeedType.FEED_PAGES_UPDATE
                && ftv != FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                && ftv != FeedType.FEED_PAGES_COMMENT
                && ftv != FeedType.FEED_EMAIL_RECEIVE
                && ftv != FeedType.FEED_TODO_ATTACHMENT)
        {
            return;
        }
        List<PageItem> pages = feed.getPages();
        if (pages != null) {
            for (PageItem pitem : pages) {
                if (pitem == null) {
                    continue;
                }
                if (pitem.isDeleted()) {
                    continue;
                }
                String pageUid = pitem.getUuid();
                // The list is created before the file check, so a page skipped below still gets an
                // empty list entry.
                List<FeedItem> feedList = feedListsByPageKey.get(pageUid);
                if (feedList == null) {
                    feedList = new CopyOnWriteArrayList<FeedItem>();
                    this.feedListsByPageKey.put(pageUid, feedList);
                }
                // a page made from the feed's own file is not indexed under that feed
                if (pitem.isFromFile()) {
                    FileInfo file = feed.getFile();
                    if (file != null) {
                        if (!StringUtils.isEmpty(pitem.getFileUuid())) {
                            if (file.getUuid().equals(pitem.getFileUuid())) {
                                continue;
                            }
                        }
                    }

                }
                feedList.add(feed);
            }
        }
    }

    /**
     * Accepts a FeedItem or a ObjectFeed, the latter wrapped in a temporary FeedItem. Any other
     * argument, including a String, gives -1.
     */
    private long getPageIdOf(Object feed) {
        FeedItem item = null;
        if (feed instanceof FeedItem) {
            item = (FeedItem) feed;
        } else if (feed instanceof ObjectFeed) {
            item = new FeedItem(client);
            item.setTag(this);
            item.setEntry(((ObjectFeed) feed));
        }

        long seq = -1;
        if (item != null) {
            FeedType ft = item.getFeedType();
            if (ft != null) {
                if (ft == FeedType.FEED_PAGES_CREATE || ft == FeedType.FEED_EMAIL_RECEIVE) {
                    FileInfo fr = item.getFile();
                    if (fr != null) {
                        seq = fr.getSequence();
                    }
                }
            }
        }
        return seq;
    }

    /**
     * Returns the comment sequence of a board comment feed, or -1 for anything else.
     */
    private long getCommentIdOf(Object feed) {
        FeedItem item = null;
        if (feed instanceof FeedItem) {
            item = (FeedItem) feed;
        } else if (feed instanceof ObjectFeed) {
            item = new FeedItem(client);
            item.setTag(this);
            item.setEntry(((ObjectFeed) feed));
        }

        long inst = -1;
        if (item != null) {
            FeedType ft = item.getFeedType();
            if (ft != null) {
                if (ft == FeedType.FEED_BOARD_COMMENT) {
                    CommentResource cmt = item.getComment();
                    if (cmt != null) {
                        inst = cmt.getSequence();
                    }
                }
            }
        }
        return inst;
    }


    private boolean isHiddenFeed(ObjectFeed fbb) {
        return fbb == null || fbb.getDeleted() || !isFeedItemVisible((Object) fbb, true);
    }

    /**
     * A null or deleted feed is always filtered; otherwise the decision goes to isHiddenItem, with
     * deep passed through unchanged.
     */
    private boolean isFilteredFeed(ObjectFeed item, boolean deep) {
        return item == null || item.getDeleted() || !isFeedItemVisible((Object) item, deep);
    }

    /**
     * Returns the first item whose name equals the given name. Items with empty names are skipped,
     * so an empty name never matches. A null list gives null.
     */
    private BelrazoMessages.Comment findByName(List<BelrazoMessages.Comment> list, String name) {
        if (list != null) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                BelrazoMessages.Comment item = (BelrazoMessages.Comment)iterator.next();
                String itemName = item.getName();
                if (!StringUtils.isEmpty(itemName) && itemName.equals(name)) {
                    return item;
                }
            }
        }

        return null;
    }

    private BelrazoMessages.Comment findById(List<BelrazoMessages.Comment> list, long commentId) {
        // A null list gives null without calling the merger.
        return list == null ? null : OfflineMerger.findBySequenceOrScan(list, commentId);
    }

    private BelrazoMessages.Comment findAttachmentByName(List<BelrazoMessages.Comment> list, String name) {
        if (list != null) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                BelrazoMessages.Comment item = (BelrazoMessages.Comment)iterator.next();
                String itemName = item.getName();
                if (!StringUtils.isEmpty(itemName) && itemName.equals(name)) {
                    return item;
                }
            }
        }

        return null;
    }

    private BelrazoMessages.Comment findAttachmentById(List<BelrazoMessages.Comment> list, long commentId) {
        return list == null ? null : OfflineMerger.findBySequenceOrScan(list, commentId);
    }

    // Lazily indexes the cached pages by their page number.
    private void buildIdIndex() {
        // The index is built only once, while the field is null. Pages put into pagesByUuid later
        // are not added here.
        if (this.pagesById == null) {
            this.pagesById = new ConcurrentHashMap();
            Iterator iterator = this.pagesByUuid.values().iterator();

            while(iterator.hasNext()) {
                PageItem item = (PageItem)iterator.next();
                // Pages numbered zero or below are left out. If two pages share a number, the one
                // iterated last wins.
                if (item.getPageNumber() > 0) {
                    this.pagesById.put(item.getPageNumber(), item);
                }
            }
        }

    }

    private BelrazoMessages.FileInfo findResourceByName(List<BelrazoMessages.FileInfo> list, String name) {
        if (list != null) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                BelrazoMessages.FileInfo item = (BelrazoMessages.FileInfo)iterator.next();
                String itemName = item.getName();
                if (!StringUtils.isEmpty(itemName) && itemName.equals(name)) {
                    return item;
                }
            }
        }

        return null;
    }

    private BelrazoMessages.FileInfo findResourceById(List<BelrazoMessages.FileInfo> list, long id) {
        return list == null ? null : OfflineMerger.findBySequenceOrScan(list, id);
    }

    /**
     * The resource of sequence id among the pages of the given page groups, their sub-groups and
     * folders included; null when none of them has it.
     */
    private BelrazoMessages.FileInfo findFileInfo(List<BoardPageGroup> groups, long id) {
        if (groups == null)
            return null;
        for (BoardPageGroup group : groups) {
            for (BelrazoMessages.BoardPage page : group.getPagesList()) {
                BelrazoMessages.FileInfo resource = findResourceById(page.getResourcesList(), id);
                if (resource != null)
                    return resource;
            }
            BelrazoMessages.FileInfo resource = findFileInfo(group.getPageGroupsList(), id);
            if (resource == null)
                resource = findFileInfo(group.getFoldersList(), id);
            if (resource != null)
                return resource;
        }
        return null;
    }

    /**
     * Whether files not yet synced are synced before a copy: only while online, since the sync
     * goes to the server.
     */
    private boolean shouldSyncFiles() {
        return client != null && client.isOnline();
    }

    private boolean isTodoVisible(FeedItem feed) {
        boolean visible = true;
        BoardItem pageLikeItem = feed.getFirstPageItem();
        if (pageLikeItem != null) {
            BinderTypes.FeedType feedType = feed.getFeedType();
            if (feedType != null) {
                switch(feedType) {
                    case FEED_TODO_CREATE:
                    case FEED_TODO_ATTACHMENT:
                    case FEED_TODO_UPDATE:
                    case FEED_TODO_ASSIGN:
                    case FEED_TODO_DUE_DATE:
                    case FEED_TODO_COMPLETE:
                    case FEED_TODO_REOPEN:
                    case FEED_TODO_DUE_DATE_ARRIVE:
                        visible = pageLikeItem.isEnabled();
                        break;
                    case FEED_TODO_CREATE_WITH_RESOURCE:
                        break;
                    case FEED_TODO_COMMENT:
                        if (!pageLikeItem.isEnabled()) {
                            CommentResource comment = feed.getFirstBoardItem();
                            if (comment != null) {
                                visible = comment.isPending();
                            }
                        }
                        break;
                    case FEED_TODO_DELETE:
                    default:
                        visible = false;
                }
            }
        }

        return visible;
    }

    // Checks the feed's pages, resource or comment against the board (when pending) or the local caches.
    public boolean isFeedItemVisible(Object entryOrFeed, boolean isBoardSitePending) {
        boolean visible = false;
        boolean ret = true;
        // Without session state or a board the result is always false.
        if (this.board != null && this.board.getBoard() != null) {
            FeedItem feedItem = null;
            if (entryOrFeed instanceof FeedItem) {
                feedItem = (FeedItem)entryOrFeed;
            } else if (entryOrFeed instanceof BelrazoMessages.ObjectFeed) {
                feedItem = new FeedItem(this.client);
                feedItem.setTag(this);
                feedItem.setEntry((BelrazoMessages.ObjectFeed)entryOrFeed);
            }

            if (feedItem != null) {
                BinderTypes.FeedType feedType = feedItem.getFeedType();
                if (feedType != null) {
                    if (feedItem.isTodoFeed()) {
                        feedItem.setProvider(this);
                        ret = this.isTodoVisible(feedItem);
                    } else {
                        long commentId;
                        switch(feedType) {
                            case FEED_PAGES_CREATE:
                            case FEED_PAGES_UPDATE:
                            case FEED_PAGES_ANNOTATION:
                            case FEED_PAGES_COMMENT:
                            case FEED_PAGES_CREATE_WITH_ANNOTATION:
                            case FEED_EMAIL_RECEIVE:
                                List<PageItem> PageItemList = feedItem.getResourceItems();
                                int itemCount = 0;
                                boolean visibleOrNot = true;
                                if (PageItemList != null && PageItemList.size() > 0) {
                                    pageScan: {
                                        // An empty or null page list leaves itemCount at 0 and
                                        // visibleOrNot true.
                                        itemCount = PageItemList.size();
                                        Iterator iterator = PageItemList.iterator();

                                        while(true) {
                                            while(iterator.hasNext()) {
                                                PageItem pageItem = (PageItem)iterator.next();
                                                commentId = pageItem.getPageNumber();
                                                String uid = pageItem.getPageUid();
                                                BelrazoMessages.Comment attachment;
                                                // A page number of 0 means the page has no id yet,
                                                // so the attachment is looked up by the page uid
                                                // used as its name. Otherwise it is looked up by
                                                // number. A missing attachment counts as visible.
                                                if (commentId == 0L) {
                                                    if (isBoardSitePending) {
                                                        attachment = null;
                                                        if (this.board.getBoard().getAttachmentsCount() > 0) {
                                                            attachment = this.findAttachmentByName(this.board.getBoard().getAttachmentsList(), uid);
                                                        }

                                                        visibleOrNot = attachment != null ? attachment.getVisible() : true;
                                                    } else {
                                                        // When not pending, a page counts as visible only
                                                        // while pagesByUuid has no entry for its uid.
                                                        visibleOrNot = this.pagesByUuid.get(uid) == null;
                                                    }

                                                    if (!visibleOrNot) {
                                                        // The first hidden page stops the scan, and the
                                                        // whole feed is reported hidden.
                                                        break pageScan;
                                                    }
                                                } else {
                                                    if (isBoardSitePending) {
                                                        attachment = null;
                                                        if (this.board.getBoard().getAttachmentsCount() > 0) {
                                                            attachment = this.findAttachmentById(this.board.getBoard().getAttachmentsList(), commentId);
                                                        }

                                                        visibleOrNot = attachment != null ? attachment.getVisible() : true;
                                                    } else {
                                                        visibleOrNot = this.pagesByUuid.get(uid) == null;
                                                    }

                                                    if (!visibleOrNot) {
                                                        break pageScan;
                                                    }
                                                }
                                            }

                                            // This is reached only when every page passed.
                                            visibleOrNot = true;
                                            break;
                                        }
                                    }
                                }

                                if (!visibleOrNot) {
                                    return false;
                                }

                                BelrazoMessages.FileInfo info = feedItem.getCurrentResource();
                                // The readiness check is skipped when there is no current
                                // resource, when it is the board-as-PDF resource, or when it is an
                                // image with at least one visible page. ret is still true here, so
                                // these cases are visible.
                                if (info == null || BelrazoMessages.ResourceType.BOARD_RESOURCE_BOARD_AS_PDF.name().equals(info.getType()) || itemCount > 0 && visibleOrNot && info.getMimeType() != null && info.getMimeType().startsWith("image/")) {
                                    return ret;
                                }

                                commentId = info.getResourceId();
                                String resourceName = info.getName();
                                // A resource id of 0 falls back to a lookup by name. If the
                                // resource is not found, ret stays true.
                                if (commentId == 0L) {
                                    BelrazoMessages.FileInfo resource = this.findResourceByName(this.board.getBoard().getFilesList(), resourceName);
                                    if (resource != null) {
                                        ret = resource.getStatus() == BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED;
                                    }
                                } else {
                                    BelrazoMessages.FileInfo resource = this.findResourceById(this.board.getBoard().getFilesList(), commentId);
                                    if (resource != null) {
                                        ret = resource.getStatus() == BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED;
                                    }
                                }

                                visible = ret;
                                break;
                            case FEED_BOARD_COMMENT:
                                CommentResource comment = feedItem.getComment();
                                if (comment == null) {
                                    // A board comment feed with no comment object is treated as
                                    // visible.
                                    return ret;
                                }

                                commentId = comment.getCommentId();
                                String commentKey = comment.getDisplayName();
                                BelrazoMessages.Comment item2 = null;
                                if (isBoardSitePending) {
                                    // A pending comment without an id is matched by display name.
                                    // If no comment matches it is visible, as it is when an id
                                    // lookup finds nothing.
                                    if (commentId == 0L) {
                                        if (isBoardSitePending) {
                                            if (this.board.getBoard().getCommentsCount() > 0) {
                                                item2 = this.findByName(this.board.getBoard().getCommentsList(), commentKey);
                                            }

                                            visible = item2 != null ? item2.getVisible() : true;
                                        }
                                    } else {
                                        if (this.board.getBoard().getCommentsCount() > 0) {
                                            item2 = this.findById(this.board.getBoard().getCommentsList(), commentId);
                                        }

                                        if (item2 != null) {
                                            ret = item2.getVisible();
                                        }

                                        visible = ret;
                                    }
                                } else {
                                    // Outside the pending state, a comment is hidden when its
                                    // display name is a key in attachmentsByName.
                                    if (this.attachmentsByName.get(commentKey) != null) {
                                        ret = false;
                                    }

                                    visible = ret;
                                }
                                break;
                            // a pin feed shows as the chat's pin row (chat.FeedItem type 17)
                            case FEED_PIN:
                                visible = true;
                                break;
                            // Feed types not listed here end with visible still false, so they are
                            // hidden.
                            default:
                                break;
                        }

                        ret = visible;
                    }
                }
            }
        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public void onQueueCleared(String key, OfflineRequestQueue data) {
        LOG.debug("onObjectLoaded, board id=" + key);

        // A null queue fails with 500 and skips the superclass handling and the load state update.
        if (data == null) {
            if (this.listener != null) {
                this.listener.onLoadFailed(500, "no object has been loaded");
            }
        } else {
            // The superclass runs first, then the load state is set and broadcast. Only after that
            // does the listener hear complete, so it sees the board as loaded.
            super.onQueueCleared(key, data);
            this.reload(true, true);
            this.onBoardLoaded(true);

            if (this.listener != null) {
                this.listener.onEntryLoaded();
            }
        }

    }

    @Override
    public void onQueueUpdated(String key, OfflineRequestQueue data) {
        // A null queue sends no up-to-date notice.
        if (data != null) {
            if (this.listener != null) {
                this.listener.onEntryUpToDate();
            }

            LOG.debug("LOADBOARD onBoardUpToDate:");
        }

    }

    @Override
    public void onResultUpdated(String key, Response error) {
        LOG.error("onObjectLoadFailed, key=" + key);

        if (this.listener != null) {
            // The listener is reset before it is told of the failure.
            this.listener.onEntryReset();
            // The defaults of 500 and a fixed message are used only when no error response is
            // given. Otherwise the protobuf status enum number and the error's message are used.
            int status = 500;
            String message = "load board failed from server.";
            if (error != null) {
                status = error.getStatus().getNumber();
                message = error.getMessage();
            }

            this.listener.onLoadFailed(status, message);
        }

    }

    @Override
    public void onBoardUpdated(String binderId, BelrazoMessages.CachedObject message) {
        // Nothing happens unless both the message and the cached board carry board info.
        if (message.getBoard() != null && this.board != null && this.board.getBoard() != null) {
            // Snapshots of the page and todo order, compared afterwards to detect reordering.
            Vector<RankedItem> oldRankedItems = new Vector<>();
            // Copies are new objects holding id, name and rank, so later changes to the live list
            // do not affect them. Only the names are compared afterwards.
            synchronized (this.pages) {
                for (RankedItem temp : this.pages) {
                    RankedItem cpy = new RankedItem();
                    cpy.update(temp.getId(), temp.getName(), temp.getRank());
                    oldRankedItems.add(cpy);
                }
            }

            int oldPageCount = this.pagesByUuid.size();
            int oldMemberCount = this.boardsById.size();
            Vector<RankedRecord> preRankedTodos = new Vector<>();
            synchronized (this.todos) {
                for (RankedRecord temp : this.todos) {
                    RankedRecord cpy = new RankedRecord();
                    cpy.update(temp.getId(), temp.getName(), temp.getRank());
                    preRankedTodos.add(cpy);
                }
            }
            // The snapshots above are taken before the superclass call, so the comparisons made
            // after it see the order as it was before this message.
            super.onBoardUpdated(binderId, message);
            BoardInfo boardInfo = message.getBoard();
            this.syncFeeds(boardInfo);
            this.applyAnnotations(message.getUser());
            boolean updateGroup = false;
            boolean updateElement = false;
            if (boardInfo.getPageGroupsCount() > 0) {
                for (BoardPageGroup element : boardInfo.getPageGroupsList()) {
                    // A changed file comes as its change (sequence and client uuid); the file is the
                    // cached board's page group of that sequence.
                    BoardPageGroup stored = OfflineMerger.findBySequence(this.board.getBoard().getPageGroupsList(), element.getSequence());
                    if (stored != null) element = stored;
                    if (!StringUtils.isEmpty(element.getUuid())) {
                        PageGroupItem group = this.pageGroupsById.get(element.getUuid());
                        if (group == null) {
                            // A delete for an element that was never cached is ignored.
                            if (element.getDeleted()) {
                                continue;
                            }

                            group = new PageGroupItem(this.client);
                            group.setLoader(this);
                            group.setElement(element, null, this.boardId);
                            this.pageGroupsById.put(element.getUuid(), group);
                            // A single-page overlay group standing for this element is replaced by the real group.
                            String emptyGroup = null;
                            // Every keyed group is scanned. If several carry this element's uuid
                            // as their name, only the last one found is removed.
                            Iterator<String> iter = this.pageGroupsByKey.keySet().iterator();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                PageGroupItem keyedGroup = this.pageGroupsByKey.get(key);
                                if (keyedGroup != null && keyedGroup.getPageGroupName().equals(element.getUuid())) {
                                    emptyGroup = key;
                                }
                            }

                            if (StringUtils.isNotEmpty(emptyGroup)) {
                                PageGroupItem tempGroup = this.pageGroupsByKey.get(emptyGroup);
                                this.pageGroupsByKey.remove(emptyGroup);
                                if (this.listener != null && tempGroup != null) {
                                    this.listener.onPageGroupDeleted(tempGroup);
                                }
                            }

                            if (this.listener != null) {
                                this.listener.onPageGroupCreated(group);
                            }

                            updateGroup = true;
                        } else if (element.getDeleted()) {
                            group.setElement(element, null, this.boardId);
                            this.pageGroupsById.remove(element.getUuid());
                            if (this.listener != null) {
                                this.listener.onPageGroupDeleted(group);
                            }
                        } else {
                            // a group made on this device (no id yet) is new to the lists when the server's copy comes
                            boolean made = group.isOffline();
                            group.setElement(element, null, this.boardId);
                            if (element.getPinned()) {
                                updateGroup = true;
                            }

                            if (this.listener != null && made) {
                                this.listener.onPageGroupCreated(group);
                            } else if (this.listener != null) {
                                this.listener.onPageGroupUpdated(group);
                            }
                        }

                        // Any element with a uuid, deleted ones included, triggers the root-level
                        // onNodeUpdated.
                        updateElement = true;
                    }
                }
            }

            if (updateGroup && this.listener != null) {
                // A null node stands for the root level.
                this.listener.onPageUpdated((PageNode) null);
            }

            if (updateElement && this.listener != null) {
                this.listener.onPageUpdated((PageNode) null);
            }

            if (boardInfo.getFoldersCount() > 0) {
                // A set, so each folder gets at most one onNodeChildrenChanged per message, sent
                // after all groups are processed.
                HashSet<PageNode> changedFolders = new HashSet<>();

                for (BoardPageGroup group : boardInfo.getFoldersList()) {
                    String groupUuid = group.getUuid();
                    if (!StringUtils.isEmpty(groupUuid)) {
                        PageNode node = this.foldersById.get(groupUuid);
                        if (node == null) {
                            if (!group.getDeleted()) {
                                node = new PageNode(this.client);
                                node.init((PageNode) null, this, this);
                                node.setPageData(group);
                                this.foldersById.put(groupUuid, node);
                                if (this.listener != null) {
                                    this.listener.onPageCreated(node);
                                }
                            }
                        } else if (group.getDeleted()) {
                            node.setPageData(group);
                            this.foldersById.remove(groupUuid);
                            if (this.listener != null) {
                                this.listener.onPageDeleted(node);
                            }
                        } else {
                            // Prefers the cached board's folder with the same sequence number.
                            // When none matches, the incoming group serves as both the node data
                            // and the source of the old children passed to syncFolderTree.
                            BoardPageGroup oldGroup = OfflineMerger.findBySequence(this.board.getBoard().getFoldersList(), group.getSequence());
                            if (oldGroup != null) {
                                node.setPageData(oldGroup);
                            } else {
                                node.setPageData(group);
                                oldGroup = group;
                            }

                            // Elements nested in a folder are attached with that folder as parent.
                            // Any add, delete or refresh among them marks the folder as changed.
                            if (group.getPageGroupsCount() > 0) {
                                Iterator<BoardPageGroup> elementIter = group.getPageGroupsList().iterator();

                                while (elementIter.hasNext()) {
                                    BoardPageGroup element = elementIter.next();
                                    String elementUuid = element.getUuid();
                                    if (!StringUtils.isEmpty(elementUuid)) {
                                        PageGroupItem elementGroup = this.pageGroupsById.get(elementUuid);
                                        if (elementGroup == null) {
                                            if (!element.getDeleted()) {
                                                elementGroup = new PageGroupItem(this.client);
                                                elementGroup.setLoader(this);
                                                elementGroup.setElement(element, node, this.boardId);
                                                this.pageGroupsById.put(elementUuid, elementGroup);
                                                changedFolders.add(node);
                                                if (this.listener != null) {
                                                    this.listener.onPageGroupCreated(elementGroup);
                                                }
                                            }
                                        } else if (element.getDeleted()) {
                                            elementGroup.setElement(element, node, this.boardId);
                                            this.pageGroupsById.remove(elementUuid);
                                            changedFolders.add(node);
                                            if (this.listener != null) {
                                                this.listener.onPageGroupDeleted(elementGroup);
                                            }
                                        } else {
                                            boolean made = elementGroup.isOffline();
                                            elementGroup.setElement(element, node, this.boardId);
                                            if (element.getPinned()) {
                                                changedFolders.add(node);
                                            }

                                            if (this.listener != null && made) {
                                                this.listener.onPageGroupCreated(elementGroup);
                                            } else if (this.listener != null) {
                                                this.listener.onPageGroupUpdated(elementGroup);
                                            }
                                        }
                                    }
                                }
                            }

                            this.syncFolderTree(node, group, changedFolders, oldGroup.getFoldersList());
                            if (this.listener != null) {
                                this.listener.onPageUpdated(node);
                            }
                        }
                    }
                }

                if (this.listener != null) {
                    Iterator<PageNode> folderIter = changedFolders.iterator();

                    while (folderIter.hasNext()) {
                        PageNode folder = folderIter.next();
                        this.listener.onPageUpdated(folder);
                    }
                }
            }

            if (boardInfo.getPagesCount() != 0) {
                Iterator<BoardPage> pageIter = boardInfo.getPagesList().iterator();

                while (pageIter.hasNext()) {
                    BoardPage item = pageIter.next();
                    String uuid = item.getClientUuid();
                    BoardPage oldItem = null;
                    if (this.board.getBoard().getPagesCount() > 0) {
                        // Page state is taken from the cached board's page with this client uuid,
                        // not from the message item. The message item is still passed to
                        // removePageState and updatePage.
                        oldItem = OfflineMerger.findByClientUuid(this.board.getBoard().getPagesList(), uuid);
                    }

                    // A non-deleted page missing from the cached board is logged and skipped. A
                    // deleted one falls back to the message item, so it can still be torn down.
                    if (oldItem == null) {
                        if (!item.getIsDeleted()) {
                            LOG.error("page clientuuid=" + uuid + " not found");
                            continue;
                        }

                        oldItem = item;
                    }

                    PageItem page = null;
                    if (this.pagesByUuid.size() > 0) {
                        page = this.pagesByUuid.get(uuid);
                    }

                    if (page == null) {
                        if (!oldItem.getIsDeleted()) {
                            page = new PageItem(this.client);
                            page.setLoader(this);
                            page.setPage(oldItem, this.boardId);
                            this.pagesByUuid.put(uuid, page);
                            // Pages are indexed by id only while pagesById exists and the page id
                            // is positive.
                            if (this.pagesById != null && oldItem.getPageId() > 0L) {
                                this.pagesById.put(oldItem.getPageId(), page);
                            }

                            PageGroupItem group = this.findRecordByHandle(page);
                            if (group != null) {
                                // A count of 1 means this page made the group non-empty. The group
                                // itself is then reported as a page, and it is added only if
                                // hasPageGroup does not already know it. Larger counts report the
                                // page joining an existing group.
                                int count = this.syncGroupPages(group);
                                if (count == 1) {
                                    LOG.debug("group got first page, group clientUuid=" + group.getPageGroupName() + ", page clientUuid=" + uuid);
                                    if (this.listener != null && !this.hasPageGroup(group)) {
                                        this.listener.onPageGroupCreated(group);
                                    }

                                    if (this.listener != null) {
                                        this.listener.onPageItemCreated((PageItem) group);
                                    }
                                } else {
                                    LOG.debug("group got page, group clientUuid=" + group.getPageGroupName() + ", page clientUuid=" + uuid);
                                    if (this.listener != null) {
                                        this.listener.onPageItemGrouped(page, group);
                                    }

                                    if (this.listener != null) {
                                        this.listener.onPageGroupUpdated(group);
                                    }
                                }
                            } else {
                                // A page outside any group gets its own overlay group, keyed by the page's uuid.
                                BoardPageGroup.Builder builder = BoardPageGroup.newBuilder();
                                builder.setUuid(uuid);
                                PageGroupItem overlayGroup = new PageGroupItem(this.client);
                                overlayGroup.setLoader(this);
                                overlayGroup.setPageGroup(builder.build(), this.boardId);
                                overlayGroup.setPage(oldItem, this.boardId);
                                overlayGroup.setGroupOverlay(true);
                                this.pageGroupsByKey.put(uuid, overlayGroup);
                                if (this.listener != null) {
                                    this.listener.onPageGroupCreated(overlayGroup);
                                }

                                LOG.debug("page created, page clientUuid=" + uuid);
                                if (this.listener != null) {
                                    this.listener.onPageItemCreated(page);
                                }
                            }
                        }
                        // New pages stop here, so they skip updatePage and the reorder check.
                        continue;
                    }

                    // The group lookup runs before setPage so that it reflects the page's
                    // membership before the delete is applied.
                    if (oldItem.getIsDeleted()) {
                        PageGroupItem group = this.findRecordByHandle(page);
                        page.setPage(oldItem, this.boardId);
                        if (group != null) {
                            int count = this.syncGroupPages(group);
                            // An overlay group is stored under the page uid, so it is removed by
                            // that key.
                            if (group.isGroupOverlay()) {
                                PageGroupItem overlay = this.pageGroupsByKey.get(page.getPageUid());
                                if (overlay != null) {
                                    this.pageGroupsByKey.remove(page.getPageUid());
                                    if (this.listener != null) {
                                        this.listener.onPageGroupDeleted(overlay);
                                    }
                                }
                            } else if (count == 0) {
                                LOG.debug("group lose only page, group clientUuid=" + group.getPageGroupName() + ", page clientUuid=" + uuid);
                                this.pageGroupsById.remove(group.getPageGroupName());
                                if (this.listener != null) {
                                    this.listener.onPageItemDeleted((PageItem) group);
                                }

                                if (this.listener != null) {
                                    this.listener.onPageGroupDeleted(group);
                                }
                            } else {
                                LOG.debug("group lose page, group clientUuid=" + group.getPageGroupName() + ", page clientUuid=" + uuid);
                                if (this.listener != null) {
                                    this.listener.onPageItemUpdated((PageItem) group);
                                }

                                if (this.listener != null) {
                                    this.listener.onPageGroupUpdated(group);
                                }
                            }
                        } else {
                            // With no group found, the page's overlay is the one keyed by its
                            // client uuid.
                            PageGroupItem overlay = this.pageGroupsByKey.get(uuid);
                            this.pageGroupsByKey.remove(uuid);
                            if (this.listener != null) {
                                this.listener.onPageGroupDeleted(overlay);
                            }
                        }

                        LOG.debug("page deleted, page clientUuid=" + uuid);
                        if (this.listener != null) {
                            this.listener.onPageItemDeleted(page);
                        }

                        this.removePageState(page, item);
                        List<FeedItem> feeds = this.listNodesFor(page);
                        if (feeds != null) {
                            for (FeedItem feed : feeds) {
                                boolean removeFeed = true;
                                if (this.listener != null) {
                                    List<PageItem> resourceItems = feed.getResourceItems();
                                    // A feed that references more than one page is dropped only
                                    // when isFeedBlocked says so; otherwise it stays for the other
                                    // pages. With no listener, removeFeed stays true and the
                                    // feed's key is always dropped.
                                    if (resourceItems != null && resourceItems.size() > 1) {
                                        if (this.isFeedBlocked(feed, page)) {
                                            this.listener.onFeedDeleted(feed);
                                        } else {
                                            removeFeed = false;
                                        }
                                    } else {
                                        this.listener.onFeedDeleted(feed);
                                    }
                                }

                                // Here annotationsByUuid is keyed by the decimal string of
                                // getTotalSize(), e.g. 42 becomes "42". Keys for zero or negative
                                // values are never removed.
                                long feedKey = feed.getTotalSize();
                                String str = String.valueOf(feedKey);
                                if (feedKey > 0L && removeFeed) {
                                    this.annotationsByUuid.remove(str);
                                }
                            }
                        }
                        continue;
                    }

                    // The old group is read before setPage, so it reflects membership before this
                    // message. The new group comes from the cached page data, so comparing the two
                    // tells whether the page stayed, moved between groups, or left or joined a
                    // group.
                    // A page shown in an overlay of its own (a new page whose file was not there yet) was in that overlay.
                    PageGroupItem oldGroup = this.pageGroupsByKey.containsKey(uuid) ? this.pageGroupsByKey.get(uuid) : this.findRecordByHandle(page);
                    PageGroupItem newGroup = this.findGroupOfPage(oldItem);
                    page.setPage(oldItem, this.boardId);
                    if (oldGroup == null && newGroup == null) {
                        if (this.listener != null) {
                            this.listener.onPageItemUpdated(page);
                        }
                    } else if (newGroup == oldGroup) {
                        this.syncGroupPages(newGroup);
                        if (this.listener != null) {
                            this.listener.onPageItemGrouped(page, newGroup);
                        }

                        if (this.listener != null) {
                            this.listener.onPageGroupUpdated(newGroup);
                        }
                    } else {
                        if (oldGroup == null) {
                            LOG.debug("page clientUuid=%@, moved into group" + uuid);
                            if (this.listener != null) {
                                this.listener.onPageItemDeleted(page);
                            }
                        } else if (oldGroup.isGroupOverlay()) {
                            if (this.listener != null) {
                                this.listener.onPageGroupDeleted(oldGroup);
                            }

                            this.pageGroupsByKey.remove(uuid);
                        } else {
                            // The group the page left is recounted. A count of 0 removes that
                            // group the same way a delete does.
                            int total = this.syncGroupPages(oldGroup);
                            LOG.debug("page clientUuid=" + uuid + ", moved from group clientUuid=" + oldGroup.getPageGroupName() + ", count=" + total);
                            if (total == 0) {
                                this.pageGroupsById.remove(oldGroup.getPageGroupName());
                                if (this.listener != null) {
                                    this.listener.onPageItemDeleted((PageItem) oldGroup);
                                }

                                if (this.listener != null) {
                                    this.listener.onPageGroupDeleted(oldGroup);
                                }
                            } else {
                                if (this.listener != null) {
                                    this.listener.onPageItemGrouped(page, oldGroup);
                                }

                                if (this.listener != null) {
                                    this.listener.onPageGroupUpdated(oldGroup);
                                }
                            }
                        }

                        // A page that leaves every group gets a fresh overlay group keyed by its
                        // client uuid, the same way a new ungrouped page does.
                        if (newGroup == null) {
                            LOG.debug("page clientUuid=%@, moved out from group" + uuid);
                            BoardPageGroup.Builder builder = BoardPageGroup.newBuilder();
                            builder.setUuid(uuid);
                            PageGroupItem overlayGroup = new PageGroupItem(this.client);
                            overlayGroup.setLoader(this);
                            overlayGroup.setPageGroup(builder.build(), this.boardId);
                            overlayGroup.setPage(oldItem, this.boardId);
                            overlayGroup.setGroupOverlay(true);
                            this.pageGroupsByKey.put(uuid, overlayGroup);
                            if (this.listener != null) {
                                this.listener.onPageItemCreated(page);
                            }

                            if (this.listener != null) {
                                this.listener.onPageGroupCreated(overlayGroup);
                            }
                        } else {
                            int count = this.syncGroupPages(newGroup);
                            LOG.debug("page clientUuid=" + uuid + ", moved into group clientUuid=" + newGroup.getPageGroupName() + ", count=" + count);
                            // A count of 1 means the group was empty before this page moved in, so
                            // the group is announced rather than updated.
                            if (count == 1) {
                                if (this.listener != null) {
                                    this.listener.onPageItemCreated((PageItem) newGroup);
                                }

                                if (this.listener != null && !this.hasPageGroup(newGroup)) {
                                    this.listener.onPageGroupCreated(newGroup);
                                }
                            } else {
                                if (this.listener != null) {
                                    this.listener.onPageItemGrouped(page, newGroup);
                                }

                                if (this.listener != null) {
                                    this.listener.onPageGroupUpdated(newGroup);
                                }
                            }
                        }
                    }

                    this.updatePage(page, item);
                    boolean unchanged = true;
                    // Order is compared by name at each position. A size change counts as a
                    // reorder, so [a,b,c] against [a,c,b] or against [a,b] both fire
                    // onPagesReordered. This check runs for each existing, non-deleted page in the
                    // message, after that page is updated.
                    synchronized (this.pages) {
                        if (oldRankedItems.size() == this.pages.size()) {
                            for (int i = 0; i < this.pages.size(); ++i) {
                                if (!this.pages.get(i).getName().equals(oldRankedItems.get(i).getName())) {
                                    unchanged = false;
                                    break;
                                }
                            }
                        } else {
                            unchanged = false;
                        }

                        if (!unchanged && this.listener != null) {
                            this.listener.onPagesReordered();
                        }
                    }
                }
            }

            if (boardInfo.getMembersCount() != 0) {
                Iterator<BoardMember> memberInfoIter = boardInfo.getMembersList().iterator();

                while (memberInfoIter.hasNext()) {
                    BoardMember memberInfo = memberInfoIter.next();
                    long id = memberInfo.getSequence();
                    Member member = this.boardsById.get(id);
                    if (member == null) {
                        // Only non-pending members with the invited or member role are kept.
                        // Anyone else is ignored when new and removed when already cached.
                        if (!memberInfo.getPending() && (memberInfo.getStatus() == BoardUserStatus.BOARD_INVITED || memberInfo.getStatus() == BoardUserStatus.BOARD_MEMBER)) {
                            member = new Member(this.client);
                            member.setLoader(this);
                            member.setMember(memberInfo, this.boardId);
                            this.boardsById.put(id, member);
                            if (this.listener != null) {
                                this.listener.onMemberAdded(member);
                            }
                        }
                    } else {
                        // Member data is applied before the role check, so onMemberRemoved
                        // receives the latest data.
                        member.setMember(memberInfo, this.boardId);
                        if (!memberInfo.getPending() && !memberInfo.getIsDeleted() && (memberInfo.getStatus() == BoardUserStatus.BOARD_INVITED || memberInfo.getStatus() == BoardUserStatus.BOARD_MEMBER)) {
                            if (this.listener != null) {
                                this.listener.onMemberUpdated(member);
                            }
                        } else {
                            if (this.listener != null) {
                                this.listener.onMemberRemoved(member);
                            }

                            this.boardsById.remove(id);
                        }
                    }
                }
            }

            // Each contact is matched against every cached member by user uuid, and every match is
            // reported.
            BelrazoMessages.ContactsInfo contacts = message.getContacts();
            if (contacts != null && contacts.getUsersCount() > 0) {
                Iterator<UserInfo> contactIter = contacts.getUsersList().iterator();

                while (contactIter.hasNext()) {
                    UserInfo contact = contactIter.next();
                    String userUuid = contact.getId();
                    Iterator<Member> memberIter = this.boardsById.values().iterator();

                    while (memberIter.hasNext()) {
                        Member mem = memberIter.next();
                        if (userUuid.equals(mem.getUserId()) && this.listener != null) {
                            this.listener.onMemberChanged(mem);
                        }
                    }
                }
            }

            List<Comment> chatLines = chatLines(boardInfo);
            if (!chatLines.isEmpty()) {
                Iterator<Comment> folderInfoIter = chatLines.iterator();

                while (folderInfoIter.hasNext()) {
                    Comment folderInfo = folderInfoIter.next();
                    String folderUuid = CommentResource.displayNameOf(folderInfo);
                    CommentResource resource = this.attachmentsByName.get(folderUuid);
                    if (resource == null) {
                        if (!folderInfo.getDeleted()) {
                            resource = new CommentResource(this.client);
                            resource.bind(this, this);
                            // Files are kept as CommentResource entries keyed by file uuid.
                            resource.bindComment(folderInfo, boardInfo.getBoardId(), 0L);
                            this.attachmentsByName.put(folderUuid, resource);
                            if (this.listener != null) {
                                this.listener.onCommentCreated(resource);
                            }
                        }
                    } else {
                        resource.bindComment(folderInfo, boardInfo.getBoardId(), 0L);
                        if (folderInfo.getDeleted()) {
                            // Feeds for a file are keyed by its comment id. The feed removal is reported
                            // before the resource removal.
                            FeedItem feed = this.annotationsById.get(folderInfo.getCommentId());
                            if (feed != null && this.listener != null) {
                                this.listener.onFeedDeleted(feed);
                            }

                            this.annotationsById.remove(folderInfo.getCommentId());
                            if (this.listener != null) {
                                this.listener.onCommentDeleted(resource);
                            }

                            this.attachmentsByName.remove(folderUuid);
                        } else if (this.listener != null) {
                            this.listener.onCommentUpdated(resource);
                        }
                    }
                }
            }

            if (boardInfo.getTodosCount() > 0) {
                Iterator<BoardTodo> todoIter = boardInfo.getTodosList().iterator();

                while (todoIter.hasNext()) {
                    BoardTodo todo = todoIter.next();
                    String todoUuid = todo.getClientUuid();
                    BoardItem boardItem = this.attachmentsByKey.get(todoUuid);
                    if (boardItem == null) {
                        if (!todo.getIsDeleted()) {
                            boardItem = new BoardItem(this.client);
                            boardItem.setSources(this, this, this.boardId);
                            boardItem.setItem(todo);
                            this.attachmentsByKey.put(todoUuid, boardItem);
                            if (this.listener != null) {
                                this.listener.onBoardItemCreated(boardItem);
                            }
                        }
                    } else {
                        boardItem.updateItem(todo);
                        if (todo.getIsDeleted()) {
                            List<FeedItem> feeds = this.annotationListsByUuid.get(todo.getClientUuid());
                            if (feeds != null && feeds.size() > 0) {
                                Iterator<FeedItem> feedIter = feeds.iterator();

                                while (feedIter.hasNext()) {
                                    FeedItem feed = feedIter.next();
                                    if (feed.getFeedType() == null || feed.getFeedType() != FeedType.FEED_TODO_DELETE) {
                                        feeds.remove(feed);
                                        if (this.listener != null) {
                                            this.listener.onFeedDeleted(feed);
                                        }

                                        if (feed.getEntry() != null) {
                                            String key = this.getItemTitle(feed.getEntry());
                                            if (!StringUtils.isEmpty(key)) {
                                                this.annotationsByUuid.remove(key);
                                            }

                                            key = String.valueOf(feed.getTotalSize());
                                            if (!StringUtils.isEmpty(key)) {
                                                this.annotationsByUuid.remove(key);
                                            }
                                        }
                                    }
                                }
                            }

                            if (this.listener != null) {
                                this.listener.onBoardItemDeleted(boardItem);
                            }

                            this.attachmentsByKey.remove(todoUuid);
                        } else if (this.listener != null) {
                            this.listener.onBoardItemUpdated(boardItem);
                        }

                        this.applyMediaUpdate(boardItem, todo);
                    }
                }

                boolean unchanged = true;
                synchronized (this.todos) {
                    if (preRankedTodos.size() == this.todos.size()) {
                        for (int i = 0; i < this.todos.size(); ++i) {
                            if (!this.todos.get(i).getName().equals(preRankedTodos.get(i).getName())) {
                                unchanged = false;
                                break;
                            }
                        }
                    } else {
                        unchanged = false;
                    }

                    if (!unchanged && this.listener != null) {
                        this.listener.onEntrySynced();
                    }
                }
            }

            if (boardInfo.getResourceCount() > 0) {
                this.syncReferencedFeeds();
                this.dispatchConversionStatus();
                this.updateConversionStatus(boardInfo.getResourceList(), boardInfo.getPagesList());
            }

            // Counts taken before the update, so any page or member added or removed reports a
            // board change.
            if (oldPageCount != this.pagesByUuid.size() || oldMemberCount != this.boardsById.size()) {
                if (this.listener != null) {
                    this.listener.onBoardChanged(getBoardState());
                }
            }

            long feedTime = boardInfo.getThumbnailSequence();
            // Refetches only when the feed time is positive and differs from the stored one. For
            // example, stored 0 and incoming 1500 fetches and stores 1500; another 1500 does
            // nothing. Zero or negative times are ignored.
            if (feedTime > 0L && feedTime != this.boardFeedTime || feedTime > 0L && this.boardFeedTime == 0L) {
                this.boardFeedTime = feedTime;
                this.client.getHeartbeatManager().refreshCover(this.boardId);
                if (this.listener != null) {
                    this.listener.onEntryCommitted();
                }
            }

            String text = boardInfo.getName();
            boolean titleChanged = false;
            // An empty title or label never overwrites the cached one.
            if (!StringUtils.isEmpty(text) && !text.equals(this.boardTitle)) {
                this.boardTitle = text;
                titleChanged = true;
            }

            boolean labelChanged = false;
            text = boardInfo.getDescription();
            if (!StringUtils.isEmpty(text) && !text.equals(this.boardLabel)) {
                this.boardLabel = text;
                labelChanged = true;
            }

            boolean activeChanged = false;
            boolean isActive = BoardState.isActiveBoard(boardInfo);
            if (isActive != this.active) {
                this.active = isActive;
                activeChanged = true;
            }

            // This can follow the count-based onBoardChanged above within the same message.
            if ((activeChanged || titleChanged || labelChanged) && this.listener != null) {
                this.listener.onBoardChanged(getBoardState());
            }

            // Whether the current user appears among the board's non-deleted member references.
            boolean selfListed = false;
            if (boardInfo.getMemberRefsCount() > 0) {
                Iterator<MemberRef> refIter = boardInfo.getMemberRefsList().iterator();

                // The inner loop skips deleted refs and leaves the labelled loop when refs run
                // out. The outer loop stops at the first ref matching the session user.
                search:
                while (true) {
                    MemberRef ref;
                    while (true) {
                        if (!refIter.hasNext()) {
                            break search;
                        }

                        ref = refIter.next();
                        if (!ref.getDeleted()) {
                            break;
                        }
                    }

                    if (ref.getUuid().equals(this.client.getUserSession().getUserId())) {
                        selfListed = true;
                        break;
                    }
                }
            }

            // A title change, the current user being listed, or any session in the message all
            // fire onEntryHidden.
            if ((titleChanged || selfListed || boardInfo.getSessionsCount() > 0) && this.listener != null) {
                this.listener.onEntryHidden();
            }
        }

    }

    /**
     * Attaches or detaches board metas and resource infos on cached feeds. A null user info
     * changes nothing.
     */
    private void applyAnnotations(UserInfo userInfo) {
        if (userInfo != null) {
            Iterator<BoardMeta> metaIter = userInfo.getFavoritesList().iterator();

            while (metaIter.hasNext()) {
                BoardMeta meta = metaIter.next();
                long id = meta.getSequence();
                // A removed meta is detached from the feed it was attached to, found by meta id.
                if (meta.getDeleted()) {
                    FeedItem feed = this.feedsByLongKey.get(id);
                    if (feed != null) {
                        feed.setBoardMeta((BoardMeta) null);
                        this.feedsByLongKey.remove(id);
                        if (this.listener != null) {
                            this.listener.onFeedUpdated(feed);
                        }
                    }
                } else {
                    // Only the first entry is used to find the feed, by the decimal string of its
                    // id, e.g. 7 becomes "7". Hidden feeds never get the meta.
                    ObjectFeed entry = meta.getBoard().getFeed(0);
                    FeedItem feed = this.annotationsByUuid.get(String.valueOf(entry.getSequence()));
                    if (feed != null && !feed.isHidden()) {
                        feed.setBoardMeta(meta);
                        this.feedsByLongKey.put(id, feed);
                        if (this.listener != null) {
                            this.listener.onFeedUpdated(feed);
                        }
                    }
                }
            }

            Iterator<ResourceInfo> resourceIter = userInfo.getMentionsList().iterator();

            while (resourceIter.hasNext()) {
                ResourceInfo resourceInfo = resourceIter.next();
                long id = resourceInfo.getSequence();
                if (resourceInfo.getDeleted()) {
                    // A removed resource info is detached from the feed found by the resource id.
                    FeedItem feed = this.boardFeedsById.get(id);
                    if (feed != null) {
                        feed.setResourceInfo((ResourceInfo) null);
                        this.boardFeedsById.remove(id);
                        if (this.listener != null) {
                            this.listener.onFeedUpdated(feed);
                        }
                    }
                } else {
                    ObjectFeed entry = resourceInfo.getBoard().getFeed(0);
                    FeedItem feed = this.annotationsByUuid.get(String.valueOf(entry.getSequence()));
                    // A resource info is attached only to a feed that has none yet, so the first
                    // one wins until it is removed.
                    if (feed != null && !feed.hasResourceInfo()) {
                        feed.setResourceInfo(resourceInfo);
                        this.boardFeedsById.put(id, feed);
                        if (this.listener != null) {
                            this.listener.onFeedUpdated(feed);
                        }
                    }
                }
            }

        }
    }

    /**
     * Walks the children of folder recursively. Unknown deleted children are skipped, new ones are
     * added, and deleted known ones are dropped. Elements and deeper levels are only handled for
     * folders that were already cached; a folder added in this pass gets no element or subfolder
     * sync in the same call.
     */
    private void syncFolderTree(PageNode parent, BoardPageGroup folder, HashSet<PageNode> changedFolders, List<BoardPageGroup> merged)
    {
        if(folder.getFoldersCount() > 0)
            for(BoardPageGroup child : folder.getFoldersList())
            {
                String childName = child.getUuid();
                if(StringUtils.isEmpty(childName)) continue;
                PageNode existed = foldersById.get(childName);
                if(existed == null)
                {
                    if(child.getDeleted()) continue;

                    // add it
                    PageNode subFolder = new PageNode(client);
                    subFolder.init(parent, this, this);
                    subFolder.setPageData(child);
                    foldersById.put(childName, subFolder);
                    if(listener != null)
                        listener.onPageCreated(subFolder);
                }
                else
                {
                    if(child.getDeleted())
                    {
                        // The deleted data is set before removal so the listener's onFolderRemoved
                        // sees the folder in its deleted state.
                        existed.setPageData(child);
                        foldersById.remove(childName);
                        if(listener != null)
                            listener.onPageDeleted(existed);
                        continue;
                    }

                    // The offline-merged copy with the same sequence wins over the server copy.
                    // Its child list also drives the recursion below, so merged subfolders are
                    // walked rather than the raw ones.
                    BoardPageGroup merged_child = OfflineMerger.findBySequence(merged, child.getSequence());
                    if (merged_child != null)
                        existed.setPageData(merged_child);
                    else {
                        merged_child = child;
                        existed.setPageData(merged_child);
                    }

                    // handle elements
                    if(child.getPageGroupsCount() > 0) {
                        for (BoardPageGroup element : child.getPageGroupsList()) {
                            String key = element.getUuid();
                            if (StringUtils.isEmpty(key)) continue;
                            PageGroupItem item = pageGroupsById.get(key);
                            if (item == null) {
                                if (element.getDeleted())
                                    continue;

                                item = new PageGroupItem(client);
                                item.setLoader(this);
                                item.setElement(element, existed, boardId);
                                pageGroupsById.put(key, item);
                                // changedFolders records the parent of the folder, not the folder
                                // itself. It grows on additions and pinned updates.
                                changedFolders.add(parent);
                                if (listener != null)
                                    listener.onPageGroupCreated(item);
                            } else {
                                if (element.getDeleted()) {
                                    // remove it
                                    item.setElement(element, existed, boardId);
                                    pageGroupsById.remove(key);
                                    // A deletion drops the parent from changedFolders even if an
                                    // earlier element in this pass added it.
                                    changedFolders.remove(parent);
                                    if (listener != null)
                                        listener.onPageGroupDeleted(item);
                                } else {
                                    item.setElement(element, existed, boardId);
                                    if (element.getPinned())
                                        changedFolders.add(parent);
                                    if (listener != null)
                                        listener.onPageGroupUpdated(item);
                                }
                            }
                        }
                    }

                    // Recurses with existed as the new parent, so records one level down are
                    // attributed to existed.
                    syncFolderTree(existed, child, changedFolders, merged_child.getFoldersList());

                    if (listener != null)
                        listener.onFolderUpdated(existed);
                }
            }
    }

    private void applyMediaUpdate(BoardItem media, BoardTodo todo)
    {
        if(media != null && !StringUtils.isEmpty(media.getClientUuid()))
        {
            BaseTodoManager mgr =feedObservers.get(media.getClientUuid());
            if(mgr != null) {
                mgr.onBoardLoaded(media.getItem(), false);
                mgr.onBoardChanged(todo);
            }
        }
    }

    // returns false only when another page of a multi-page feed is already cached
    private boolean isFeedBlocked(FeedItem feed, PageItem page) {
        // Null inputs and untyped feeds count as not blocked.
        if(feed == null || page == null)
            return true;

        BinderTypes.FeedType feedType = feed.getFeedType();
        if(feedType == null)
            return true;

        if(feedType == BinderTypes.FeedType.FEED_PAGES_CREATE || feedType == BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION || feedType == BinderTypes.FeedType.FEED_EMAIL_RECEIVE)
        {
            List<PageItem> items = feed.getResourceItems();
            if(items != null && items.size() > 1)
            {
                for(PageItem item : items)
                {
                    String uid = item.getPageUid();
                    if(!uid.equals(page.getPageUid()) && pagesByUuid.containsKey(uid))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Adds, updates or removes cached feeds from boardInfo. A feed is matched either by its
     * sequence or by its title key; a feed with neither is logged and skipped.
     */
    private void syncFeeds(BoardInfo boardInfo)
    {
        if(boardInfo.getFeedsCount() > 0)
        {
            for (ObjectFeed feed : boardInfo.getFeedsList())
            {
                long sequence = feed.getSequence();
                String key = getItemTitle(feed);
                FeedItem existedByUuid = sequence != 0?annotationsByUuid.get(String.valueOf(sequence)) : null;
                FeedItem existedByKey = key != null?annotationsByUuid.get(key) : null;
                if(sequence == 0 && key == null)
                {
                    LOG.error("both feed sequence and element clientuuid is null, id=" + boardInfo.getId() + ", rev=" + boardInfo.getRevision());
                    continue;
                }
                else if(existedByUuid == null && existedByKey == null)
                {
                    if(isHiddenFeed(feed))
                        continue;

                    // add it
                    FeedItem newItem = new FeedItem(client);
                    newItem.setProvider(this);
                    newItem.setEntry(feed);
                    // The sequence is preferred as the key, so a feed first seen without a
                    // sequence is re-keyed once one arrives.
                    if(sequence != 0)
                        annotationsByUuid.put(String.valueOf(sequence), newItem);
                    else
                        annotationsByUuid.put(key, newItem);
                    long commentId = getCommentIdOf(newItem);
                    if (commentId > 0)
                        annotationsByCommentId.put(commentId, newItem);

                    if(isTodoItem(newItem) && !StringUtils.isEmpty(key))
                    {
                        List<FeedItem> annotations = annotationListsByUuid.get(key);
                        if(annotations == null)
                        {
                            annotations = new CopyOnWriteArrayList<FeedItem>();
                            annotationListsByUuid.put(key, annotations);
                        }
                        // Listeners first get a removal for every annotation already listed under
                        // this key, each taken off the feeds that getNodes lists, then the addition.
                        // The new item is appended only after both notifications.
                        annotationsByUuid.values().removeAll(annotations);
                        notifyFeedRemoved(key);
                        notifyFeedAdded(newItem, key);
                        annotations.add(newItem);
                    }
                    long elementId = getPageIdOf(feed);
                    if(elementId > 0)
                        elementsBySeq.put(elementId, newItem);
                    indexFeedMembers(newItem);
                    if(listener != null)
                        listener.onFeedCreated(newItem);
                    // Progress and total are reported only when conversion progress is positive
                    // and the feed has resource pages.
                    int progress = getConversionProgress(newItem);
                    List<PageItem> resources = newItem.getResourceItems();
                    if (progress > 0 && resources != null) {
                        notifyFeedCount(newItem, progress, resources.size());
                    }
                } else {
                    FeedItem existed = existedByUuid != null?existedByUuid : existedByKey;
                    if(existed == null) {
                        LOG.error("cached feed is null");
                    } else {
                        existed.setEntry(feed);
                        if(sequence != 0)
                        {
                            // Re-keys from title to sequence. The title entry is dropped so the
                            // feed is not reachable under two keys.
                            annotationsByUuid.put(String.valueOf(sequence), existed);
                            if(existedByKey != null)
                                annotationsByUuid.remove(key);
                        }
                        // A feed that has become hidden is removed from every index (sequence,
                        // title, comment id, annotation list, element sequence, page index) before
                        // the listener is told.
                        if(isHiddenFeed(feed))
                        {
                            if(existedByUuid != null)
                                annotationsByUuid.remove(String.valueOf(sequence));
                            if(existedByKey != null)
                                annotationsByUuid.remove(key);
                            long commentId = getCommentIdOf(existed);
                            if (commentId > 0)
                                annotationsByCommentId.remove(commentId);

                            if(isTodoItem(existed))
                            {
                                // The key is recomputed from the cached item, since the incoming
                                // title may differ from the one it was indexed under.
                                key = getItemTitle(existed);
                                if(!StringUtils.isEmpty(key))
                                    annotationListsByUuid.remove(key);
                            }
                            long elementId = getPageIdOf(existed);
                            if(elementId > 0)
                                elementsBySeq.remove(elementId);
                            unindexFeedPage(existed);
                            deleteFeed(existed);
                            if(listener != null)
                                listener.onFeedDeleted(existed);
                        }
                        else
                        {
                            long commentId = getCommentIdOf(existed);
                            if (commentId > 0)
                                annotationsByCommentId.put(commentId, existed);

                            // Unlike the add path, no previous annotations are reported as removed
                            // here. The list is created if missing, but the item is not appended
                            // to it.
                            if(isTodoItem(existed) && !StringUtils.isEmpty(key))
                            {
                                List<FeedItem> annotations = annotationListsByUuid.get(key);
                                if(annotations == null)
                                {
                                    annotations = new CopyOnWriteArrayList<FeedItem>();
                                    annotationListsByUuid.put(key, annotations);
                                }
                                notifyFeedUpdated(existed, key);
                            }
                            long elementId = getPageIdOf(existed);
                            if(elementId > 0)
                                elementsBySeq.put(elementId, existed);
                            indexFeedMembers(existed);
                            int progress = getConversionProgress(existed);
                            List<PageItem> resources = existed.getResourceItems();
                            if (progress > 0 && resources != null) {
                                int count = resources.size();
                                notifyFeedCount(existed, progress, count);

                                // While a multi-page conversion is running, only counts are
                                // reported. For example, at 3 of 5 pages there is no
                                // onFeedUpdated; it fires when progress reaches 5 of 5.
                                if (count == progress) {
                                    if(listener != null)
                                        listener.onFeedUpdated(existed);
                                }
                            } else {
                                if (listener != null)
                                    listener.onFeedUpdated(existed);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Feeds with an empty key are ignored. Only the observer registered under key is told.
     */
    private void notifyFeedAdded(FeedItem feed, String key) {
        if(feed == null || StringUtils.isEmpty(key))
            return ;

        FeedType type = null;
        BinderTypes.FeedType feedType = feed.getFeedType();

        // feeds of arrived to-do due dates are not passed to observers
        if (feedType == BinderTypes.FeedType.FEED_TODO_DUE_DATE_ARRIVE) {
            return ;
        }

        BaseTodoManager observer = feedObservers.get(key);
        if(observer != null) {
            observer.addFeedItem(feed);
        }
    }

    private void notifyFeedUpdated(FeedItem feed, String key) {
        if(feed == null || StringUtils.isEmpty(key))
            return ;

        BinderTypes.FeedType type = feed.getFeedType();

        // feeds of arrived to-do due dates are not passed to observers
        if (type != null && type == BinderTypes.FeedType.FEED_TODO_DUE_DATE_ARRIVE) {
            return ;
        }

        BaseTodoManager observer = feedObservers.get(key);
        if(observer != null) {
            observer.addFeedItemRemote(feed);
        }
    }

    /**
     * Reports each listed annotation as removed but leaves the list untouched; the caller appends
     * to it afterwards.
     */
    private void notifyFeedRemoved(String key) {
        List<FeedItem> annotations = annotationListsByUuid.get(key);
        if(annotations == null || annotations.size() <= 0) {
            return ;
        }
        for(FeedItem annot : annotations) {
            if(this.listener != null) {
                this.listener.onFeedDeleted(annot);
            }
        }
    }

    private void notifyFeedCount(FeedItem feed, int progress, int count) {
        if(listener != null) {
            listener.onFeedCount(feed, progress, count);
        }
    }

    // notifies the listener about the feeds that the board's references point to
    private void syncReferencedFeeds() {
        // Only references whose sequence matches a feed indexed in elementsBySeq produce a
        // callback.
        if(this.board != null && this.board.getBoard() != null)
        {
            BoardInfo data = this.board.getBoard();
            if(data.getReferencesCount() > 0)
            {
                for(BoardReference reference : data.getReferencesList())
                {
                    long sequence = reference.getSequence();
                    FeedItem feed = elementsBySeq.get(sequence);
                    if(reference.getDeleted())
                    {
                        if(feed != null && listener != null)
                            listener.onFeedDeleted(feed);
                        continue;
                    }
                    if(feed != null && listener != null)
                        listener.onFeedUpdated(feed);
                }
            }
        }
    }

    @Override
    public List<FeedItem> listNodesFor(PageItem page)
    {
        // Returns null for a null page and for a page with no feeds indexed.
        return page == null?null : feedListsByPageKey.get(page.getPageUid());
    }

    /**
     * Returns null when no board data is loaded. Top-level folders follow the board's folder
     * order, skipping deleted and uncached ones; child levels come from the node itself.
     */
    @Override
    public List<PageNode> listContexts(PageNode parent) {
        if(this.board == null || this.board.getBoard() == null)
            return null;

        List<PageNode> folders = null;
        if(parent == null)
        {
            folders = new ArrayList<PageNode>();
            BoardInfo data	= this.board.getBoard();
            for(BoardPageGroup folder : data.getFoldersList())
            {
                if(folder.getDeleted()) continue;

                String key = folder.getUuid();
                PageNode node = foldersById.get(key);
                if(node != null)
                    folders.add(node);
            }
        }
        else
        {
            folders = parent.getChildren();
        }

        return folders;
    }

    @Override
    public List<PageGroupItem> listRecords(PageNode parent) {
        if(this.board == null || this.board.getBoard() == null)
            return null;

        List<PageGroupItem> items = null;
        if(parent == null)
        {
            items = new ArrayList<PageGroupItem>();
            for(BoardPageGroup element : this.board.getBoard().getPageGroupsList())
            {
                if(element.getDeleted()) continue;
                String key = element.getUuid();

                PageGroupItem item = pageGroupsById.get(key);
                if(item != null)
                    items.add(item);
            }

            // Items from pageGroupsByKey are merged in, and the sort then replaces the board's
            // element order with ITEM_ORDER.
            for(PageGroupItem item : pageGroupsByKey.values())
                items.add(item);
            Collections.sort(items, ITEM_ORDER);
        }
        else
        {
            items = parent.getItems();
        }

        return items;
    }

    @Override
    public int addByName(String name, PageNode parent)
    {
        // 500 is returned for an empty name or a parent with sequence 0. Otherwise the result
        // comes from the request queue.
        int rc = 500;
        if(StringUtils.isEmpty(name))
            LOG.error("empty name when create a new folder");
        else
        {
            BoardInfo.Builder build	= BoardInfo.newBuilder();
            build.setId(this.boardId);

            BoardPageGroup.Builder group = BoardPageGroup.newBuilder();
            // A new folder gets a random UUID; the server knows the parent only by its sequence.
            UUID uid = UUID.randomUUID();
            group.setUuid(uid.toString());
            group.setName(name);

            if(parent != null)
            {
                long sn = parent.getPageId();
                if(sn == 0)
                {
                    LOG.error("incorret parent folder sequence when create a new folder");
                    return rc;
                }

                BoardPageGroup.Builder delta = BoardPageGroup.newBuilder();
                delta.setSequence(sn);
                delta.addChildren(group.build());
                // The request must name every ancestor. For a new folder under C in B in A, the
                // result is A containing B containing C containing the new folder.
                delta = buildParentChain(parent, delta);
                build.addFolders(delta.build());
            }
            else
                build.addFolders(group.build());

            rc = client.getFeedManager().createFolder(build.build(), this, "CREATEFOLDER");
        }

        return rc;
    }

    // wraps the builder into one builder per ancestor folder, returns it unchanged for a top-level folder
    private BoardPageGroup.Builder buildParentChain(PageNode current, BoardPageGroup.Builder child)
    {
        // Starts at the parent because the caller's builder already stands for current itself.
        // Ancestors are identified by sequence.
        current = current.getParent();// start from parent
        if(current != null)
        {
            // Each pass wraps the chain built so far into the next ancestor up. The root-level
            // builder is returned.
            BoardPageGroup.Builder delta	= child;
            child	= null;
            while(current != null)
            {
                child	= BoardPageGroup.newBuilder();
                child.setSequence(current.getPageId());
                child.addChildren(delta.build());
                current = current.getParent();
                delta	= child;
            }
        }

        return child;
    }

    /**
     * Sends a rename of group to name, addressed by sequence through its ancestor chain. The tags
     * carry the folder so the reply can be matched to it.
     */
    @Override
    public int setRole(PageNode group, String name)
    {
        int rc = 500;
        if(StringUtils.isEmpty(name) || group == null)
        {
            LOG.error("empty name or invalid folder when update folder");
            return rc;
        }

        BoardInfo.Builder build	= BoardInfo.newBuilder();
        build.setId(boardId);

        BoardPageGroup.Builder node	= BoardPageGroup.newBuilder();
        node.setSequence(group.getPageId());
        node.setName(name);

        if(group.getParent() != null)
        {
            BoardPageGroup.Builder child	= buildParentChain(group, node);
            build.addFolders(child.build());
        }
        else
            build.addFolders(node.build());

        Map<String, Object> tags	= new HashMap<String, Object>();
        tags.put("type", "UPDATEFOLDER");
        tags.put("object", group);
        rc = client.getFeedManager().updateFolder(build.build(), this, tags);
        return rc;
    }

    /**
     * Sends a delete of group. The flag is passed on to the request queue as given.
     */
    @Override
    public int setNotify(PageNode group, boolean notify) {
        int rc = 500;
        if(group == null) {
            LOG.error("invalid folder when update folder");
            return rc;
        }
        BoardInfo.Builder build	= BoardInfo.newBuilder();
        build.setId(boardId);

        BoardPageGroup.Builder node	= BoardPageGroup.newBuilder();
        node.setSequence(group.getPageId());
        node.setDeleted(true);

        if(group.getParent() != null) {
            BoardPageGroup.Builder child	= buildParentChain(group, node);
            build.addFolders(child.build());
        }
        else {
            build.addFolders(node.build());
        }

        Map<String, Object> tags	= new HashMap<String, Object>();
        tags.put("type", "DELETEFOLDER");
        tags.put("object", group);
        rc = client.getFeedManager().deleteFolderRecursive(build.build(), this, tags, notify);
        return rc;
    }

    /**
     * Returns null for null input and an empty list for a top-level folder. Otherwise the nearest
     * parent comes first and the root last.
     */
    public List<PageNode> getParentFolders(PageNode group) {
        List<PageNode> folders = null;
        if(group == null) {
            return folders;
        }
        PageNode parent = group.getParent();
        folders = new ArrayList<PageNode>();
        while(parent != null) {
            folders.add(parent);
            parent = parent.getParent();
        }
        return folders;
    }

    // requests a view token for the public url of the folder
    @Override
    public int countContexts(PageNode group)
    {
        int rc = 500;
        if(group == null)
        {
            LOG.error("invalid folder while get folder public url");
            return rc;
        }

        BoardInfo.Builder build	= BoardInfo.newBuilder();
        build.setId(boardId);

        BoardPageGroup.Builder node	= BoardPageGroup.newBuilder();
        node.setSequence(group.getPageId());

        if(group.getParent() != null)
        {
            BoardPageGroup.Builder child	= buildParentChain(group, node);
            build.addFolders(child.build());
        }
        else
            build.addFolders(node.build());

        rc = this.client.getFeedManager().createBoardViewToken(build.build(), this, "CREATEFILEFOLDERVIEWTOKEN");
        return rc;
    }

    /**
     * groups may mix PageGroupItem and PageNode entries; other types are ignored. At least one of
     * groups or items must be non-empty.
     */
    @Override
    public int addAllHandles(List groups, List<PageItem> items)
    {
        int rc = 500;
        if((groups == null || groups.size() == 0) && (items == null || items.size() == 0))
        {
            LOG.error("invalid folders/files/pages while get public url");
            return rc;
        }
        BoardInfo.Builder build	= BoardInfo.newBuilder();
        build.setId(boardId);

        PageNode parent			= null;
        if(groups != null && !groups.isEmpty())
        {
            // The parent is taken from the first entry only. All entries are then nested under
            // that parent's chain.
            Object obj	= groups.get(0);
            if(obj instanceof PageGroupItem)
                parent = ((PageGroupItem)obj).getFolder();
            else if(obj instanceof PageNode)
                parent = ((PageNode)obj).getParent();
        }

        List<PageItem> children	= new ArrayList<PageItem>();
        if(parent != null)
        {
            BoardPageGroup.Builder delta	= BoardPageGroup.newBuilder();
            delta.setSequence(parent.getPageId());
            for(Object obj : groups)
            {
                if(obj instanceof PageGroupItem)
                {
                    PageGroupItem group = (PageGroupItem)obj;
                    // Overlay groups are not sent as elements; their pages are added to the page
                    // list instead.
                    if(group.isGroupOverlay())
                    {
                        List<PageItem> sublist	= listHandlesFor((PageItem)group);
                        if(sublist != null && sublist.size() > 0)
                            children.addAll(sublist);
                    }
                    else
                    {
                        BoardPageGroup.Builder node	= BoardPageGroup.newBuilder();

                        long uid = group.getPageGroupId();
                        // A sequence is set only when positive; otherwise the entry is identified
                        // by name or title alone.
                        if(uid > 0)
                            node.setSequence(uid);
                        node.setUuid(group.getPageGroupName());
                        delta.addChildren(node.build());
                    }
                }
                else if(obj instanceof PageNode)
                {
                    PageNode node = (PageNode)obj;
                    BoardPageGroup.Builder child = BoardPageGroup.newBuilder();
                    long uid = node.getPageId();

                    if(uid > 0)
                        child.setSequence(uid);
                    child.setUuid(node.getTitle());
                    delta.addChildren(child.build());
                }
            }
            delta = buildParentChain(parent, delta);
            build.addFolders(delta.build());
        }
        else
        {
            if(groups != null && !groups.isEmpty())
            {
                for(Object obj : groups)
                {
                    if(obj instanceof PageGroupItem)
                    {
                        PageGroupItem group = (PageGroupItem)obj;
                        if(group.isGroupOverlay())
                        {
                            List<PageItem> sublist	= listHandlesFor((PageItem)group);
                            if(sublist != null && sublist.size() > 0)
                                children.addAll(sublist);
                        }
                        else
                        {
                            BoardPageGroup.Builder node	= BoardPageGroup.newBuilder();

                            long uid = group.getPageGroupId();
                            if(uid > 0)
                                node.setSequence(uid);

                            node.setUuid(group.getPageGroupName());
                            build.addPageGroups(node.build());
                        }
                    }
                    else if(obj instanceof PageNode)
                    {
                        PageNode node = (PageNode)obj;
                        BoardPageGroup.Builder child = BoardPageGroup.newBuilder();
                        long uid = node.getPageId();
                        if(uid > 0)
                            child.setSequence(uid);

                        child.setUuid(node.getTitle());
                        // setFolder replaces any folder set by an earlier entry in this loop.
                        build.addFolders(child.build());
                    }
                }
            }
        }

        List<PageItem> pages = new ArrayList<PageItem>();
        if(items != null && !items.isEmpty())
            pages.addAll(items);
        // Explicit pages come first, then pages expanded from overlay groups. A page number is
        // sent only when positive.
        pages.addAll(children);
        for(PageItem item : pages)
        {
            BoardPage.Builder page = BoardPage.newBuilder();
            if(item.getPageNumber() > 0)
                page.setPageNumber(String.valueOf(item.getPageNumber()));
            page.setPageUid(item.getPageUid());
            build.addPages(page.build());
        }

        rc = client.getFeedManager().createBoardViewToken(build.build(), this, "CREATEFILEFOLDERVIEWTOKEN");
        return rc;
    }

    @Override
    public int importHandles(List items, List<PageItem> pageList,
            List<String> emailList, String sendData) {
        // 500 is the value these methods return for rejected input. With both lists empty there is
        // nothing to send.
        if ((items == null || items.size() == 0) && (pageList == null || pageList.size() == 0)) {
            LOG.error("invalid folders/files/pages while get public url");

            return 500;
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        // The folder is taken from the first item only: a file's own folder, or a folder's parent.
        // When it is set, every item is nested under that one folder's page group, whatever folder
        // the other items are in.
        PageNode folder = null;
        if (items != null && !items.isEmpty()) {
            Object f = items.get(0);
            if (f instanceof PageGroupItem) {
                folder = ((PageGroupItem) f).getFolder();
            } else if (f instanceof PageNode) {
                folder = ((PageNode) f).getParent();
            }
        }

        List<PageItem> realPageList = new ArrayList<PageItem>();

        if (folder != null) {
            BoardPageGroup.Builder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder.getSequence());

            for (Object pn : items) {
                if (pn instanceof PageGroupItem) {
                    PageGroupItem fileItem = (PageGroupItem) pn;
                    if (fileItem.isOffline()) {
                        // collect all pages of the file
                        List<PageItem> pages = listHandlesFor((PageItem) fileItem);

                        if (pages != null && pages.size() > 0) {
                            realPageList.addAll(pages);
                        }
                    } else {
                        HandleRef.Builder handleBuilder2 = HandleRef.newBuilder();
                        if (fileItem.getSequence() > 0) {
                            handleBuilder2.setSequence(fileItem.getSequence());
                        }
                        handleBuilder2.setClientUuid(fileItem.getClientUuid());
                        topPgBuilder.addHandle(handleBuilder2.build());
                    }
                } else if (pn instanceof PageNode) {
                    BoardPageGroup.Builder pg2Builder = BoardPageGroup.newBuilder();
                    PageNode folder2 = (PageNode) pn;
                    if (folder2.getSequence() > 0) {
                        pg2Builder.setSequence(folder2.getSequence());
                    }
                    pg2Builder.setClientUuid(folder2.getClientUuid());
                    topPgBuilder.addPageGroups(pg2Builder.build());
                }
            }

            biBuilder.addPageGroups(buildParentChain(folder, topPgBuilder).build());
        } else if (items != null && !items.isEmpty()) {
            for (Object pn : items) {
                if (pn instanceof PageGroupItem) {
                    PageGroupItem fileItem = (PageGroupItem) pn;
                    if (fileItem.isOffline()) {
                        // collect all pages of the file
                        List<PageItem> pages = listHandlesFor((PageItem) fileItem);

                        if (pages != null && pages.size() > 0) {
                            realPageList.addAll(pages);
                        }
                    } else {
                        HandleRef.Builder handleBuilder = HandleRef.newBuilder();
                        if (fileItem.getSequence() > 0) {
                            handleBuilder.setSequence(fileItem.getSequence());
                        }
                        handleBuilder.setClientUuid(fileItem.getClientUuid());
                        biBuilder.addHandle(handleBuilder.build());
                    }
                } else if (pn instanceof PageNode) {
                    BoardPageGroup.Builder pgBuilder = BoardPageGroup.newBuilder();
                    PageNode folder2 = (PageNode) pn;
                    if (folder2.getSequence() > 0) {
                        pgBuilder.setSequence(folder2.getSequence());
                    }
                    pgBuilder.setClientUuid(folder2.getClientUuid());
                    biBuilder.addPageGroups(pgBuilder.build());
                }
            }
        }

        // Pages passed in explicitly come first, followed by the pages expanded from unsynced
        // files. Pages found in both lists are not merged.
        List<PageItem> realPageList2 = new ArrayList<PageItem>();
        if (pageList != null && !pageList.isEmpty()) {
            realPageList2.addAll(pageList);
        }

        realPageList2.addAll(realPageList);
        for (PageItem pageItem : realPageList2) {
            BoardPage.Builder pageBuilder = BoardPage.newBuilder();

            // A sequence of zero or less is left unset, so the page is identified by its client
            // uuid alone.
            if (pageItem.getSequence() > 0) {
                pageBuilder.setSequence(pageItem.getSequence());
            }

            pageBuilder.setClientUuid(pageItem.getClientUuid());

            biBuilder.addPages(pageBuilder.build());
        }

        int result = client.getFeedManager().createEmailViewToken(biBuilder.build(), emailList, sendData, this, "EMAILVIEWTOKEN");
        return result;
    }

    
    /**
     * Requests a view token for one file, placed under its folder chain when it has a folder.
     */
    @Override
    public int addRecord(PageGroupItem item) {
        if (item == null) {
            LOG.error("invalid file while get file public url");

            return 500;
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        PageNode folder = item.getFolder();
        
        HandleRef.Builder handleBuilder = HandleRef.newBuilder();
        // The sequence is set even when it is zero, and no client uuid is sent.
        handleBuilder.setSequence(item.getSequence());
        if (folder != null) {
            BoardPageGroup.Builder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder.getSequence());

            topPgBuilder.addHandle(handleBuilder.build());

            biBuilder.addPageGroups(buildParentChain(folder, topPgBuilder).build());
        } else {
            biBuilder.addHandle(handleBuilder.build());
        }

        int result = client.getFeedManager().createBoardViewToken(biBuilder.build(), this, "CREATEFILEFOLDERVIEWTOKEN");
        return result;
    }

    /**
     * Syncs the files that still need it. userData goes to syncFiles unchanged; callers pass a map
     * whose "type" names the operation to carry out after the sync.
     */
    public int shareFiles(List<PageGroupItem> files, Object userData) {
        if (files == null || files.size() == 0) {
            return 500;
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        // Only files that still need syncing are sent; the rest are skipped. A list with none of
        // them gives a request with no handles or pages.
        for (PageGroupItem fileItem : files) {
            if (fileItem.isOffline()) {
                HandleRef.Builder handleBuilder2 = HandleRef.newBuilder();
                handleBuilder2.setClientUuid(fileItem.getClientUuid());
                biBuilder.addHandle(handleBuilder2.build());

                BoardPage.Builder pageBuilder = BoardPage.newBuilder();
                pageBuilder.setSequence(fileItem.getSequence());
                if (fileItem.getPage() != null && fileItem.getPage().hasSourceRef()) {
                    handleBuilder2.setSourceRef(fileItem.getPage().getSourceRef());
                }
                if (StringUtils.isNotEmpty(fileItem.getClientUuid())) {
                    pageBuilder.setClientUuid(fileItem.getClientUuid());
                }
                
                // Links the page to its file through the file's client uuid.
                pageBuilder.setPageGroupUuid(fileItem.getClientUuid());
                biBuilder.addPages(pageBuilder.build());
            }
        }
        int result = client.getFeedManager().updateBoard(biBuilder.build(), this, userData);

        return result;
    }

    /**
     * Copies files from this board to folder on board, on a new board named boardName, or within
     * this board. Returns 500 for an empty list; otherwise it returns the request manager's
     * result.
     */
    public int copyFilesTo(List<PageGroupItem> fileItems, PageNode folder, BoardState board,
            String boardName, boolean needDelete, boolean copyShare, boolean screen) {
        if (fileItems == null || fileItems.size() == 0) {
            LOG.error("empty file list when copy files");

            return 500;
        }

        List<PageGroupItem> fileItems2 = new ArrayList<PageGroupItem>();

        PageGroupItem f = fileItems.get(0);

        PageNode folder2 = f.getFolder();

        List<PageGroupItem> oldNoteFiles = new ArrayList<PageGroupItem>();

        // Files that need syncing are set aside. Every other file is kept only if it sits in the
        // same folder as the first file, compared by sequence, or if both are at the root. Files
        // from any other folder are left out of the request.
        for (PageGroupItem f2 : fileItems) {
            if (f2.isOffline()) {
                oldNoteFiles.add(f2);
            } else {
                PageNode folder3 = f2.getFolder();
                if (folder2 == null) {
                    if (folder3 == null) {
                        fileItems2.add(f2);
                    }
                } else {
                    if (folder2.getSequence() == folder3.getSequence()) {
                        fileItems2.add(f2);
                    }
                }
            }
        }

        if (copyShare) {
            // With copyShare and screen both set, unsynced files are synced first. shareFiles gets
            // the whole copy description as its user data, and this method returns at once, so
            // nothing is copied in this call.
            if (oldNoteFiles.size() > 0 && screen) {
                Map<String, Object> param = new HashMap<>();

                param.put("type", "COPYFILES");
                param.put("old_files", oldNoteFiles);
                param.put("valid_files", fileItems2);

                if (folder != null) {
                    param.put("to_folder", folder);
                }

                if (board != null) {
                    param.put("to_board", board);
                }

                if (StringUtils.isNotEmpty(boardName)) {
                    param.put("to_newboard", boardName);
                }

                if (needDelete) {
                    param.put("delete", true);
                } else {
                    param.put("delete", false);
                }

                return shareFiles(oldNoteFiles, param);
            }
        } else {
            if (oldNoteFiles.size() > 0) {
                // Without copyShare, unsynced files are copied as ordinary handles.
                fileItems2.addAll(oldNoteFiles);
            }
        }

        UserInfo.Builder uiBuilder = UserInfo.newBuilder();
        UserBoard.Builder ubBuilder = UserBoard.newBuilder();
        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        PageNode folder3 = f.getFolder();
        
        if (folder3 != null) {
            BoardPageGroup.Builder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder3.getSequence());

            for (PageGroupItem fc : fileItems2) {
                HandleRef.Builder handleBuilder = HandleRef.newBuilder();
                if  (fc.getSequence() > 0) {
                    handleBuilder.setSequence(fc.getSequence());
                }
                handleBuilder.setClientUuid(fc.getClientUuid());

                topPgBuilder.addHandle(handleBuilder.build());
            }

            biBuilder.addPageGroups(buildParentChain(folder2, topPgBuilder).build());
        } else {
            for (PageGroupItem fc : fileItems2) {
                HandleRef.Builder handleBuilder = HandleRef.newBuilder();
                if  (fc.getSequence() > 0) {
                    handleBuilder.setSequence(fc.getSequence());
                }
                handleBuilder.setClientUuid(fc.getClientUuid());
                biBuilder.addHandle(handleBuilder.build());
            }

            // Pages of unsynced files are attached only on the root branch and only when screen is
            // false. A page with neither a uuid nor a sequence is skipped, since nothing would
            // identify it.
            if (!screen) {
                for (PageGroupItem fileItem2 : oldNoteFiles) {
                    if (fileItem2.isOffline() && fileItem2.getPage() != null) {
                        String pageName = fileItem2.getClientUuid();
                        long pageId = fileItem2.getSequence();

                        if (StringUtils.isEmpty(pageName) && pageId == 0) {
                            continue;
                        }
                        
                        BoardPage.Builder pageBuilder = BoardPage.newBuilder();
                        if (StringUtils.isNotEmpty(pageName)) {
                            pageBuilder.setClientUuid(pageName);
                        }

                        if (pageId > 0) {
                            pageBuilder.setSequence(pageId);
                        }

                        biBuilder.addPages(pageBuilder.build());
                    }
                }
            }
        }

        ubBuilder.setBoard(biBuilder.build());
        uiBuilder.addBoards(ubBuilder.build());

        BoardInfo.Builder biBuilder2 = BoardInfo.newBuilder();
        
        // The destination is the given board if there is one. Otherwise it is a new board named
        // boardName with a fresh random client uuid, and otherwise the current board.
        if (board != null) {
            biBuilder2.setId(board.getBoardUid());
        } else  {
            if (StringUtils.isNotEmpty(boardName)) {
                biBuilder2.setClientUuid(UUID.randomUUID().toString());
                biBuilder2.setName(boardName);
                
                // New boards are created with the flag cleared.
                biBuilder2.setFlag(false);
            } else {
                biBuilder2.setId(boardId);
            }
        }

        if (folder != null) {
            BoardPageGroup.Builder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder.getSequence());
            biBuilder2.addPageGroups(buildParentChain(folder, topPgBuilder).build());
        }

        // With needDelete, the copied files go into the user data so the deletion that follows has
        // them.
        if (needDelete) {
            Map<String, Object> param = new HashMap<>();

            param.put("type", "COPYTHENDELETE");
            param.put("files", fileItems2);

            return client.getFeedManager().copyPageGroup(biBuilder2.build(), uiBuilder.build(), this, param);
        } else {
            return client.getFeedManager().copyPageGroup(biBuilder2.build(), uiBuilder.build(), this, "COPYFILE");
        }
    }

    @Override
    public int addRecords(List<PageGroupItem> items, PageNode folder, BoardState board) {
        // Copies without deleting; screen comes from shouldSyncFiles().
        return copyFilesTo(items, folder, board, null, false, true, shouldSyncFiles());
    }

    public int renameFileWithSync(PageGroupItem item, String fileName, boolean needSync) {
        if (item == null || StringUtils.isEmpty(fileName)) {
            LOG.error("invalid file or empty file name");

            return 500;
        }

        // A file that still needs syncing is synced first, and the new name travels in the user
        // data map. No update request is sent in this call.
        if (needSync && item.isOffline()) {
            List<PageGroupItem> files = new ArrayList<>();
            files.add(item);

            Map<String, Object> param = new HashMap<>();

            param.put("type", "SYNCFILEBEFOREUPDATE");
            param.put("old_files", files);
            param.put("new_name", fileName);

            return shareFiles(files, param);
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        HandleRef.Builder handleBuilder = HandleRef.newBuilder();

        if (item.getSequence() > 0) {
            handleBuilder.setSequence(item.getSequence());
        }
        handleBuilder.setClientUuid(item.getClientUuid());
        handleBuilder.setName(fileName);
        PageNode folder = item.getFolder();

        if (folder != null) {
            BoardPageGroup.Builder pgBuilder = BoardPageGroup.newBuilder();
            pgBuilder.setSequence(folder.getSequence());
            pgBuilder.addHandle(handleBuilder.build());
            biBuilder.addPageGroups(buildParentChain(folder, pgBuilder).build());
        } else {
            biBuilder.addHandle(handleBuilder.build());
        }

        Map<String, Object> param = new HashMap<>();
        param.put("type", "UPDATEFILE");
        param.put("object", item);

        return client.getFeedManager().updatePageGroup(biBuilder.build(), this, param);
    }

    
    @Override
    public int renameRecord(PageGroupItem item, String fileName) {
        // Always asks for a sync before renaming.
        return renameFileWithSync(item, fileName, true);
    }

    public int updateFileFlag(PageGroupItem item, boolean canSearch, boolean needSync) {
        if (item == null) {
            LOG.error("invalid file or empty file name");

            return 500;
        }

        // A file that still needs syncing is synced first, and the new flag travels in the user
        // data map. No update request is sent in this call.
        if (needSync && item.isOffline()) {
            List<PageGroupItem> files = new ArrayList<>();
            files.add(item);

            Map<String, Object> param = new HashMap<>();

            param.put("type", "SYNCFILEBEFOREUPDATE");
            param.put("old_files", files);
            param.put("new_flag", canSearch);

            return shareFiles(files, param);
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        HandleRef.Builder handleBuilder = HandleRef.newBuilder();

        if (item.getSequence() > 0) {
            handleBuilder.setSequence(item.getSequence());
        }
        handleBuilder.setClientUuid(item.getClientUuid());
        handleBuilder.setFlag(canSearch);
        PageNode folder = item.getFolder();

        if (folder != null) {
            BoardPageGroup.Builder pgBuilder = BoardPageGroup.newBuilder();
            pgBuilder.setSequence(folder.getSequence());
            pgBuilder.addHandle(handleBuilder.build());
            biBuilder.addPageGroups(buildParentChain(folder, pgBuilder).build());
        } else {
            biBuilder.addHandle(handleBuilder.build());
        }

        Map<String, Object> param = new HashMap<>();
        param.put("type", "UPDATEFILE");
        param.put("object", item);
        return client.getFeedManager().updatePageGroup(biBuilder.build(), this, param);
    }

    public int deleteFiles(List<PageGroupItem> files, boolean alsoDeletePages) {
        if (files == null || files.size() == 0) {
            LOG.error("empty file list when delete files");

            return 500;
        }

        List<PageGroupItem> fileItems2 = new ArrayList<PageGroupItem>();

        PageGroupItem f = files.get(0);

        PageNode folder2 = f.getFolder();

        List<PageGroupItem> oldNoteFiles = new ArrayList<PageGroupItem>();

        for (PageGroupItem f2 : files) {
            if (f2.isOffline()) {
                oldNoteFiles.add(f2);
            } else {
                PageNode folder3 = f2.getFolder();
                if (folder2 == null) {
                    if (folder3 == null) {
                        fileItems2.add(f2);
                    }
                } else {
                    if (folder2.getSequence() == folder3.getSequence()) {
                        fileItems2.add(f2);
                    }
                }
            }
        }

        // Pages of unsynced files are handed to addHandles before the delete request is built.
        // Those files themselves never get a handle in the request below.
        if (oldNoteFiles.size() > 0) {
            List<PageItem> _pagelist = new ArrayList<>();
            for (PageGroupItem f3 : oldNoteFiles) {
                List<PageItem> pages = listHandlesFor((PageItem) f3);

                if (pages != null && pages.size() > 0) {
                    _pagelist.addAll(pages);
                }
            }
            addHandles(_pagelist);
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        PageNode folder3 = f.getFolder();
        
        if (folder3 != null) {
            BoardPageGroup.Builder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder3.getSequence());

            for (PageGroupItem fc : fileItems2) {
                HandleRef.Builder handleBuilder = HandleRef.newBuilder();
                // Here the handle carries only the sequence, set even when it is zero, and no
                // client uuid.
                handleBuilder.setSequence(fc.getSequence());
                topPgBuilder.addHandle(handleBuilder.build());
            }

            biBuilder.addPageGroups(buildParentChain(folder2, topPgBuilder).build());
        } else {
            for (PageGroupItem fc : fileItems2) {
                HandleRef.Builder handleBuilder = HandleRef.newBuilder();
                handleBuilder.setSequence(fc.getSequence());
                biBuilder.addHandle(handleBuilder.build());
            }
        }

        // alsoDeletePages only chooses which request is sent; both take the same board
        // description.
        if (!alsoDeletePages) {
            return client.getFeedManager().deletePageGroup(biBuilder.build());
        } else {
            return client.getFeedManager().deleteFilesAndPages(biBuilder.build());
        }
    }

    @Override
    public int countRecords(List<PageGroupItem> items) {
        // Deletes the files together with their pages.
        return deleteFiles(items, true);

    }

    
    @Override
    public int removeRecords(List<PageGroupItem> items, PageNode folder, BoardState board) {
        // With a target board, the move is a copy that deletes the source (needDelete true), with
        // screen forced on. Without one, the files move within this board.
        if (board != null) {
            return this.copyFilesTo(items, folder, board, null, true, true, true);
        } else {
            return moveFilesInBinder(items, folder, true);
        }
    }

    /**
     * Uses the same split of files as copyFilesTo, but the destination is always this board.
     */
    private int moveFilesInBinder(List<PageGroupItem> fileItems, PageNode folder, boolean copyShare) {
        if (fileItems == null || fileItems.size() == 0){
            LOG.error("empty file list when move files");

            return 500;
        }

        List<PageGroupItem> fileItems2 = new ArrayList<PageGroupItem>();

        PageGroupItem f = fileItems.get(0);

        PageNode folder2 = f.getFolder();

        List<PageGroupItem> oldNoteFiles = new ArrayList<PageGroupItem>();

        for (PageGroupItem f2 : fileItems) {
            if (f2.isOffline()) {
                oldNoteFiles.add(f2);
            } else {
                PageNode folder3 = f2.getFolder();
                if (folder2 == null) {
                    if (folder3 == null) {
                        fileItems2.add(f2);
                    }
                } else {
                    if (folder2.getSequence() == folder3.getSequence()) {
                        fileItems2.add(f2);
                    }
                }
            }
        }

        // With copyShare, unsynced files are synced first, as in copyFilesTo. Without it they are
        // sent as plain handles with the rest.
        if (copyShare) {
            if (oldNoteFiles.size() > 0) {
                Map<String, Object> param = new HashMap<>();

                param.put("type", "MOVEFILESINBINDER");
                param.put("old_files", oldNoteFiles);
                param.put("valid_files", fileItems2);

                if (folder != null) {
                    param.put("to_folder", folder);
                }

                return shareFiles(oldNoteFiles, param);
            }
        } else {
            if (oldNoteFiles.size() > 0) {
                fileItems2.addAll(oldNoteFiles);
            }
        }

        UserInfo.Builder uiBuilder = UserInfo.newBuilder();
        UserBoard.Builder ubBuilder = UserBoard.newBuilder();
        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);

        PageNode folder3 = f.getFolder();
        
        if (folder3 != null) {
            BoardPageGroup.Builder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder3.getSequence());

            for (PageGroupItem fc : fileItems2) {
                HandleRef.Builder handleBuilder = HandleRef.newBuilder();
                if  (fc.getSequence() > 0) {
                    handleBuilder.setSequence(fc.getSequence());
                }
                handleBuilder.setClientUuid(fc.getClientUuid());

                topPgBuilder.addHandle(handleBuilder.build());
            }

            biBuilder.addPageGroups(buildParentChain(folder2, topPgBuilder).build());
        } else {
            for (PageGroupItem fc : fileItems2) {
                HandleRef.Builder handleBuilder = HandleRef.newBuilder();
                if  (fc.getSequence() > 0) {
                    handleBuilder.setSequence(fc.getSequence());
                }
                handleBuilder.setClientUuid(fc.getClientUuid());

                biBuilder.addHandle(handleBuilder.build());
            }
        }

        ubBuilder.setBoard(biBuilder.build());
        uiBuilder.addBoards(ubBuilder.build());

        BoardInfo.Builder biBuilder2 = BoardInfo.newBuilder();

        biBuilder2.setId(boardId);

        if (folder != null) {
            BoardPageGroup.Builder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder.getSequence());
            biBuilder2.addPageGroups(buildParentChain(folder, topPgBuilder).build());
        }

        return client.getFeedManager().movePageGroup(biBuilder2.build(), uiBuilder.build(), this, "MOVEFILE");
    }

    @Override
    public List<PageItem> listHandlesIn(PageNode folder) {
        List<PageItem> result = new ArrayList<PageItem>();

        if (folder == null) {
            List<PageGroupItem> rootFiles = new ArrayList<PageGroupItem>();

            for (PageGroupItem pc : pageGroupsById.values()) {
                if (pc.getFolder() == null) {
                    rootFiles.add(pc);
                }
            }

            // Every entry of pageGroupsByKey is listed at the root whatever its folder, and these
            // entries appear only in the root listing.
            for (PageGroupItem pgc : pageGroupsByKey.values()) {
                rootFiles.add(pgc);
            }
            
            // The root listing sorts with ItemDateIdComparator, while the folder listing sorts
            // with ItemDateSeqComparator.
            Collections.sort(rootFiles, new ItemDateIdComparator(this));

            for (PageGroupItem fc : rootFiles) {
                List<PageItem> pages = listHandlesFor((PageItem) fc);

                // A file with no pages is listed as itself; otherwise its pages are listed in its
                // place.
                if (pages == null || pages.size() == 0) {
                    result.add(fc);
                } else {
                    result.addAll(pages);
                }
            }
        } else {
            List<PageGroupItem> rootFiles = new ArrayList<PageGroupItem>();

            for (PageGroupItem pc : pageGroupsById.values()) {
                // Folders are matched by client uuid, so a cached file's folder must have a
                // non-null uuid.
                if (pc.getFolder() != null && pc.getFolder().getClientUuid().equals(folder.getClientUuid())) {
                    rootFiles.add(pc);
                }
            }

            Collections.sort(rootFiles, new ItemDateSeqComparator(this));

            for (PageGroupItem fc : rootFiles) {
                List<PageItem> pages = listHandlesFor((PageItem) fc);

                if (pages == null || pages.size() == 0) {
                    result.add(fc);
                } else {
                    result.addAll(pages);
                }
            }
        }
        return result;
    }

    /**
     * Creates a whiteboard file with one page. Returns null when there is no board or core, or
     * when creation fails.
     */
    @Override
    public PageGroupItem createRecord(PageNode folder, int width, int height, String fileName) {
        PageGroupItem result = null;

        if (boardId == null || client == null) {
            return result;
        }

        // A zero in either dimension replaces both, so 500 x 0 becomes 768 x 1024.
        if (width == 0 || height == 0) {
            width = 768;
            height = 1024;
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        String imgRef = UUID.randomUUID().toString();

        String groupKey = addPageGroupRequest(biBuilder, fileName, null, folder);

        BoardPage.Builder pageBuilder = BoardPage.newBuilder();

        pageBuilder.setClientUuid(imgRef);
        pageBuilder.setPageType(PageType.PAGE_TYPE_WHITEBOARD);

        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);
        
        // Created and updated times come from one reading, so they start out equal.
        final long now = System.currentTimeMillis();
        
        pageBuilder.setCreatedTime(now);
        pageBuilder.setUpdatedTime(now);
        pageBuilder.setPageGroupUuid(groupKey);
        
        if (StringUtils.isNotEmpty(fileName)) {
            pageBuilder.setName(fileName);
        }
        BoardPage page = pageBuilder.build();

        biBuilder.addPages(page);

        int r = client.getFeedManager().createPageGroup(biBuilder.build());
        // 10000 is the success code
        if (r == 10000) {
            result = requestedGroup(groupKey, page.getName(), folder);
            result.addPage(page, boardId);
        } else {
            LOG.error("create file failed, result=" + r);
        }

        return result;
    }

    
    /**
     * Creates a file with one URL page and no size. Returns null for a missing board or core, an
     * empty url, or a failed request.
     */
    @Override
    public PageGroupItem createRecordFor(String url, PageNode folder, String fileName) {
        PageGroupItem result = null;

        if (boardId == null || client == null || StringUtils.isEmpty(url)) {
            return result;
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        String imgRef = UUID.randomUUID().toString();

        String pgKey = addPageGroupRequest(biBuilder, fileName, null, folder);

        BoardPage.Builder pageBuilder = BoardPage.newBuilder();

        pageBuilder.setClientUuid(imgRef);
        pageBuilder.setPageType(PageType.PAGE_TYPE_URL);
        pageBuilder.setUrl(url);
        
        pageBuilder.setPageGroupUuid(pgKey);
          
        if (StringUtils.isNotEmpty(fileName)) {
            pageBuilder.setName(fileName);
        }
        
        final long now = System.currentTimeMillis();
        pageBuilder.setCreatedTime(now);
        pageBuilder.setUpdatedTime(now);
        
        BoardPage page = pageBuilder.build();

        biBuilder.addPages(page);

        int r = client.getFeedManager().createPageGroup(biBuilder.build());
        if (r == 10000) {
            result = requestedGroup(pgKey, page.getName(), folder);
            result.addPage(page, boardId);
        } else {
            LOG.error("create file failed, result=" + r);
        }

        return result;
    }

    /**
     * Creates a web page in a new page group for an existing local file. Returns null when the
     * board or core is unset, the path is empty or the file is missing, or createFile fails.
     */
    @Override
    public PageGroupItem createRecordAt(String filePath, String title, int width, int height,
            String thumbnailUrl, PageNode parent) {
        if (boardId == null || client == null || StringUtils.isEmpty(filePath)
                || !LocalFileStore.fileExists(filePath)) {
            return null;
        }

        String fileName = LocalFileStore.getFileName(filePath);
        String pageUuid = UUID.randomUUID().toString();

        BoardInfo.Builder infoBuilder = BoardInfo.newBuilder();
        infoBuilder.setId(boardId);
        String fileUuid = addPageGroupRequest(infoBuilder, title, fileName, parent);

        BoardPage.Builder pageBuilder = BoardPage.newBuilder();
        pageBuilder.setPageUid(pageUuid);
        // the page is known by its client uuid until the server has it, as the others made here
        pageBuilder.setClientUuid(pageUuid);
        pageBuilder.setPageGroupUuid(fileUuid);
        // An empty or null title falls back to the file name, both here and for the group name.
        if (StringUtils.isNotEmpty(title))
            pageBuilder.setName(title);
        else
            pageBuilder.setName(fileName);
        pageBuilder.setPageType(PageType.PAGE_TYPE_WEB);
        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);
        pageBuilder.setVector(filePath);
        // The thumbnail is attached only when that local file exists; otherwise the page has none.
        if (StringUtils.isNotEmpty(thumbnailUrl) && LocalFileStore.fileExists(thumbnailUrl))
            pageBuilder.setThumbnailUrl(thumbnailUrl);
        long timestamp = System.currentTimeMillis();
        pageBuilder.setCreatedTime(timestamp);
        pageBuilder.setUpdatedTime(timestamp);

        BoardPage pageModel = pageBuilder.build();
        infoBuilder.addPages(pageModel);

        BoardInfo boardInfo = infoBuilder.build();
        int result = client.getFeedManager().uploadNewFilePage(boardInfo, fileUuid, isSyncing());
        // Any result other than 10000 is treated as failure and nothing is returned.
        if (result != 10000) {
            LOG.error("create file failed, result=" + result);
            return null;
        }

        PageGroupItem file = requestedGroup(fileUuid, pageModel.getName(), parent);
        file.setPage(pageModel, boardId);
        return file;
    }

    /**
     * Same as createTimedRecordIn with no media type.
     */
    @Override
    public PageGroupItem createTimedRecord(String filePath, String title, long width, long height,
            String thumbnailUrl, PageNode parent) {
        return createTimedRecordIn(filePath, title, width, height, thumbnailUrl, null, parent);
    }

    /**
     * Creates an image page. Both the file and the thumbnail must be non-empty paths with a
     * nonzero size, else null. The file and thumbnail go up as the page's background and thumbnail.
     */
    @Override
    public PageGroupItem createTimedRecordIn(String filePath, String title, long width,
            long height, String thumbnailUrl, String mediaType, PageNode parent) {
        if (boardId == null || StringUtils.isEmpty(filePath) || StringUtils.isEmpty(thumbnailUrl)
                || LocalFileStore.fileSize(filePath) == 0L
                || LocalFileStore.fileSize(thumbnailUrl) == 0L) {
            return null;
        }

        BoardInfo.Builder infoBuilder = BoardInfo.newBuilder();
        infoBuilder.setId(boardId);

        String fileName = LocalFileStore.getFileName(filePath);
        String pageUuid = UUID.randomUUID().toString();
        String fileUuid = addPageGroupRequest(infoBuilder, title, fileName, parent);

        BoardPage.Builder pageBuilder = BoardPage.newBuilder();
        pageBuilder.setPageUid(pageUuid);
        // the page is known by its client uuid until the server has it, as the others made here
        pageBuilder.setClientUuid(pageUuid);
        pageBuilder.setPageGroupUuid(fileUuid);
        if (StringUtils.isNotEmpty(title))
            pageBuilder.setName(title);
        else
            pageBuilder.setName(fileName);
        pageBuilder.setPageType(PageType.PAGE_TYPE_IMAGE);
        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);

        if (StringUtils.isNotEmpty(filePath))
            pageBuilder.setBackground(filePath);
        if (StringUtils.isNotEmpty(thumbnailUrl))
            pageBuilder.setThumbnail(thumbnailUrl);
        if (StringUtils.isNotEmpty(mediaType))
            pageBuilder.setMimeType(mediaType);

        long timestamp = System.currentTimeMillis();
        pageBuilder.setCreatedTime(timestamp);
        pageBuilder.setUpdatedTime(timestamp);

        BoardPage pageModel = pageBuilder.build();
        infoBuilder.addPages(pageModel);

        BoardInfo boardInfo = infoBuilder.build();
        int result = client.getFeedManager().uploadNewFilePage(boardInfo, fileUuid, isSyncing());
        if (result != 10000) {
            LOG.error("create file failed, result=" + result);
            return null;
        }

        PageGroupItem file = requestedGroup(fileUuid, pageModel.getName(), parent);
        file.setPage(pageModel, boardId);
        return file;
    }

    /**
     * Creates a video page. Only the board and core are checked. fileUrl goes to the vector, thumb
     * to the background and previewUrl to the thumbnail, each only when non-null; duration is set
     * only when positive.
     */
    @Override
    public PageGroupItem createTimedRecordFull(String fileUrl, String title, long width,
            long height, String thumb, String previewUrl, long duration, PageNode parent) {
        if (boardId == null || client == null) {
            return null;
        }

        String fileName = LocalFileStore.getFileName(fileUrl);
        BoardInfo.Builder infoBuilder = BoardInfo.newBuilder();
        infoBuilder.setId(boardId);

        String pageUuid = UUID.randomUUID().toString();
        String fileUuid = addPageGroupRequest(infoBuilder, title, fileName, parent);

        BoardPage.Builder pageBuilder = BoardPage.newBuilder();
        pageBuilder.setPageUid(pageUuid);
        // the page is known by its client uuid until the server has it, as the others made here
        pageBuilder.setClientUuid(pageUuid);
        pageBuilder.setPageType(PageType.PAGE_TYPE_VIDEO);
        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);
        pageBuilder.setPageGroupUuid(fileUuid);

        if (StringUtils.isNotEmpty(title))
            pageBuilder.setName(title);
        else
            pageBuilder.setName(fileName);
        if (fileUrl != null)
            pageBuilder.setVector(fileUrl);
        if (thumb != null)
            pageBuilder.setBackground(thumb);
        if (previewUrl != null)
            pageBuilder.setThumbnail(previewUrl);
        if (duration > 0)
            pageBuilder.setDuration(duration);

        long timestamp = System.currentTimeMillis();
        pageBuilder.setCreatedTime(timestamp);
        pageBuilder.setUpdatedTime(timestamp);

        BoardPage pageModel = pageBuilder.build();
        infoBuilder.addPages(pageModel);

        BoardInfo boardInfo = infoBuilder.build();
        int result = client.getFeedManager().uploadNewFilePage(boardInfo, fileUuid, isSyncing());
        if (result != 10000) {
            LOG.error("create file failed, result=" + result);
            return null;
        }

        PageGroupItem file = requestedGroup(fileUuid, pageModel.getName(), parent);
        file.setPage(pageModel, boardId);
        return file;
    }

    /**
     * Creates a note page, otherwise filled like createTimedRecordFull.
     */
    @Override
    public PageGroupItem createRecordFull(String url, long width, long height, String thumbnail,
            String thumbnailUrl, String title, long duration, PageNode parent) {
        if (boardId == null || client == null) {
            return null;
        }

        String fileName = LocalFileStore.getFileName(url);
        String pageUuid = UUID.randomUUID().toString();

        BoardInfo.Builder infoBuilder = BoardInfo.newBuilder();
        infoBuilder.setId(boardId);
        String fileUuid = addPageGroupRequest(infoBuilder, title, fileName, parent);

        BoardPage.Builder pageBuilder = BoardPage.newBuilder();
        pageBuilder.setPageUid(pageUuid);
        pageBuilder.setClientUuid(pageUuid);
        // Only a null title falls back to the file name here; an empty title is kept, while the
        // group name in addPageGroupRequest still falls back on empty.
        if (title != null)
            pageBuilder.setName(title);
        else
            pageBuilder.setName(fileName);
        pageBuilder.setPageType(PageType.PAGE_TYPE_NOTE);
        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);
        if (url != null)
            pageBuilder.setVector(url);
        if (thumbnail != null)
            pageBuilder.setBackground(thumbnail);
        if (thumbnailUrl != null)
            pageBuilder.setThumbnail(thumbnailUrl);
        if (duration > 0)
            pageBuilder.setDuration(duration);

        long timestamp = System.currentTimeMillis();
        pageBuilder.setCreatedTime(timestamp);
        pageBuilder.setUpdatedTime(timestamp);
        pageBuilder.setPageGroupUuid(fileUuid);

        BoardPage pageModel = pageBuilder.build();
        infoBuilder.addPages(pageModel);

        BoardInfo boardInfo = infoBuilder.build();
        int result = client.getFeedManager().uploadNewFilePage(boardInfo, fileUuid, isSyncing());
        if (result != 10000) {
            LOG.error("create file failed, result=" + result);
            return null;
        }

        PageGroupItem file = requestedGroup(fileUuid, pageModel.getName(), parent);
        file.setPage(pageModel, boardId);
        return file;
    }

    /**
     * The group that a create request named by its uuid: the cached one, or, while the request is
     * still in flight, the group as requested, under the name of its first page.
     */
    private PageGroupItem requestedGroup(String fileUuid, String name, PageNode parent) {
        PageGroupItem file = pageGroupsById.get(fileUuid);
        if (file == null) {
            file = new PageGroupItem(client);
            file.setElement(BoardPageGroup.newBuilder().setUuid(fileUuid).setName(name).build(), parent, boardId);
        }
        return file;
    }

    private String addPageGroupRequest(BoardInfo.Builder builder, String title, String fileName,
            PageNode parent) {
        return addPageGroupRequest(builder, title, fileName, null, parent);
    }

    /**
     * Adds the resource entry for a new page group to builder and returns its uuid, generating a
     * random one when uuid is null or empty. With a parent, the entry is wrapped in a page group
     * chained to its ancestors; without one it is set directly as the board's resource.
     */
    private String addPageGroupRequest(BoardInfo.Builder builder, String title, String fileName,
            String uuid, PageNode parent) {
        String fileUuid = uuid;

        if (StringUtils.isEmpty(fileUuid)) {
            fileUuid = UUID.randomUUID().toString();
        }

        BoardPageGroup.Builder entryBuilder = BoardPageGroup.newBuilder();
        entryBuilder.setUuid(fileUuid);
        if (StringUtils.isNotEmpty(title))
            entryBuilder.setName(title);
        else
            entryBuilder.setName(fileName);
        // place the new group after the last existing one
        List<PageGroupItem> groups = listRecords(parent);
        if (groups != null && groups.size() > 0) {
            PageGroupItem item = groups.get(groups.size() - 1);
            if (item != null) {
                // Sequence is the last group's scale plus 100, written as a float string; a last
                // scale of 250.0 gives "350.0". With no groups, or a null last entry, no sequence
                // is set.
                entryBuilder.setScale(String.valueOf(100.0f + item.getPageGroupScale()));
            }
        }

        if (parent != null) {
            BoardPageGroup.Builder pgBuilder = BoardPageGroup.newBuilder();
            // A parent page id of 0 or less is left unset.
            if (parent.getPageId() > 0)
                pgBuilder.setId(parent.getPageId());
            pgBuilder.addPageGroups(entryBuilder.build());
            builder.addPageGroups(buildParentChain(parent, pgBuilder).build());
        } else {
            builder.addPageGroups(entryBuilder.build());
        }

        return fileUuid;
    }

    /**
     * Indexes a page-related feed under the client uuid of each of its pages.
     */
    private void handleFeedPageLists(FeedItem feedItem) {
        if (feedItem == null)
            return;
        FeedType type = feedItem.getType();
        // && binds tighter than ||, so this returns unless the type is one of the six page-related
        // feed types; a null type also returns.
        if (type == null || type != FeedType.FEED_PAGES_CREATE && type != FeedType.FEED_PAGES_ANNOTATION
                && type != FeedType.FEED_PAGES_UPDATE && type != FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                && type != FeedType.FEED_PAGES_COMMENT && type != FeedType.FEED_EMAIL_RECEIVE) {
            return;
        }

        List<PageItem> feedPages = feedItem.getPages();
        if (feedPages == null)
            return;

        for (PageItem feedPage : feedPages) {
            if (feedPage == null)
                continue;

            String key = feedPage.getClientUuid();
            // A deleted page drops its whole feed list, not just this feed.
            if (feedPage.isDeleted()) {
                feedListsByPageKey.remove(key);
                continue;
            }
            List<FeedItem> pageFeeds = feedListsByPageKey.get(key);
            if (pageFeeds == null) {
                // Copy-on-write lets readers iterate a page's feed list without locking while
                // entries are removed and appended here.
                pageFeeds = new CopyOnWriteArrayList<FeedItem>();
                feedListsByPageKey.put(key, pageFeeds);
            } else {
                // A feed already listed under this page with the same feed id is dropped, so the
                // new copy is appended at the end. If several match, only the last one found is
                // removed.
                FeedItem feedToRemove = null;
                for (FeedItem item : pageFeeds) {
                    if (item.getSequenceNumber() == feedItem.getSequenceNumber()) {
                        feedToRemove = item;
                    }
                }
                if (feedToRemove != null) {
                    pageFeeds.remove(feedToRemove);
                }
            }

            // For a page backed by a resource, the feed is indexed unless it carries the same
            // resource id as the page. It is still indexed when the feed has no resource or the
            // page has no resource id.
            if (feedPage.hasOriginalImage()) {
                FileInfo resource = feedItem.getFileInfo();
                if (resource == null
                        || StringUtils.isEmpty(feedPage.getResourceId())
                        || !String.valueOf(resource.getResourceId()).equals(feedPage.getResourceId()))
                    pageFeeds.add(feedItem);
            } else {
                pageFeeds.add(feedItem);
            }
        }
    }

    /**
     * Removes this feed from the list of its single page; pages backed by a resource are left
     * untouched. Only the last entry with the feed's id is removed.
     */
    private void unindexFeedPage(FeedItem feedItem) {
        if (feedItem == null)
            return;
        FeedType type = feedItem.getType();
        if (type == null || type != FeedType.FEED_PAGES_CREATE && type != FeedType.FEED_PAGES_ANNOTATION
                && type != FeedType.FEED_PAGES_UPDATE && type != FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                && type != FeedType.FEED_PAGES_COMMENT && type != FeedType.FEED_EMAIL_RECEIVE) {
            return;
        }

        PageItem feedPage = feedItem.getPage();
        if (feedPage == null || feedPage.hasOriginalImage())
            return;

        String key = feedPage.getClientUuid();
        List<FeedItem> pageFeeds = feedListsByPageKey.get(key);
        if (pageFeeds == null)
            return;

        FeedItem feedToRemove = null;
        for (FeedItem item : pageFeeds) {
            if (item.getSequenceNumber() == feedItem.getSequenceNumber()) {
                feedToRemove = item;
            }
        }
        if (feedToRemove != null) {
            pageFeeds.remove(feedToRemove);
        }
    }

    /**
     * Forgets a page: refreshes its loaded view, if any, with the last detail, then drops it from
     * the view, uuid and id indexes.
     */
    private void removePageState(PageItem page, BoardPage detail) {
        String key = page.getClientUuid();
        BasePage view = commentsByKey.get(key);
        // The view is given the final page detail before it and the page's entries are dropped
        // from the maps.
        if (view != null) {
            int pos = indexOfPage(key);
            view.loadDocument(page.getPage(), boardId, pos, getPageCount());
            view.applyPageUpdate(detail);
        }
        commentsByKey.remove(key);
        pagesByUuid.remove(key);
        if (pagesById != null)
            pagesById.remove(detail.getPageId());
    }

    /**
     * Update page attributes of a loaded page view and the id index.
     */
    public void updatePage(PageItem page, BoardPage detail) {
        BasePage view = commentsByKey.get(page.getClientUuid());

        if (view != null) {
            int pos = indexOfPage(page.getClientUuid());
            view.loadDocument(page.getPage(), boardId, pos, getPageCount());
            view.applyPageUpdate(detail);
        } else {
            LOG.debug("page view not loaded, total=" + commentsByKey.size() + ", clientuuid="
                    + page.getClientUuid() + ", page=" + page);
        }

        // Only positive ids are indexed, and only once the id index exists.
        if (pagesById != null && detail.getPageId() > 0)
            pagesById.put(detail.getPageId(), page);

        // The listener hears of the update only for a locked page or one with a positive revision.
        if ((detail.getLocked() || detail.getRevision() > 0) && listener != null) {
            listener.onPageItemUpdated(page);
        }
    }

    /**
     * Lookup only; never creates a view. A null handle or client uuid gives null.
     */
    @Override
    public BasePage fetchHandleResult(PageItem handle) {
        BasePage view = null;

        if (handle == null)
            return view;

        String key = handle.getClientUuid();
        if (key == null)
            return view;

        view = commentsByKey.get(key);

        return view;
    }

    /**
     * Returns the page view of a page, creating it if the page is known.
     */
    @Override
    public BasePage fetchResult(PageItem handle, BoardPageListener listener) {
        BasePage view = null;
        if (handle == null)
            return view;

        String key = handle.getClientUuid();
        if (key == null)
            return view;

        view = commentsByKey.get(key);

        // A view is created only for a page present in the uuid index and only while core is set.
        // The new view is cached under the page's client uuid, so later calls return the same
        // instance.
        if (view == null) {
            PageItem page = pagesByUuid.size() > 0 ? pagesByUuid.get(key) : null;
            if (page == null)
                return view;
            if (client == null)
                return view;

            view = client.getGroupFactory();
            view.bind(listener, this);
            int pos = indexOfPage(key);
            view.loadDocument(page.getPage(), boardId, pos, getPageCount());
            commentsByKey.put(key, view);
        }
        return view;
    }

    /**
     * Releases a page view and forgets it.
     */
    @Override
    public void handleResult(BasePage model) {
        if (model != null) {
            // The view is unbound, its listener with it, before its map entry is removed.
            model.unbind();
            String key = model.getClientUuid();
            if (key != null)
                commentsByKey.remove(key);
            else
                LOG.error("page model has null clientuuid");
        }
    }

    /**
     * Returns true if the page is the very first page.
     */
    public boolean isFirstPage(PageItem handle) {
        boolean isFirst = false;
        if (handle != null) {
            String key = handle.getClientUuid();
            // A null handle is never first; any page at position 0 is.
            int pos = indexOfPage(key);
            isFirst = pos == 0;
        }
        return isFirst;
    }

    @Override
    public List<PageItem> getHandles() {
        Vector<PageItem> handles = new Vector<PageItem>();

        int size = getPageCount();
        for (int i = 0; i < size; i++) {
            String uuid = getPageUuid(i);
            if (uuid != null) {
                PageItem file = pagesByUuid.size() > 0 ? pagesByUuid.get(uuid) : null;
                if (file == null) {
                    // A uuid with no indexed page is logged and skipped, so the result can be
                    // shorter than getPageCount().
                    LOG.error("page not found, index=" + i + ", uuid=" + uuid);
                } else {
                    PageGroupItem group = findRecordByHandle(file);
                    if (group == null) {
                        handles.add(file);
                    } else if (group.isSamePage(file)) {
                        handles.add(group);
                    }
                }
            }
        }

        return handles;
    }

    public PageItem getFirstPage() {
        PageItem page = null;
        final String uuid = getPageUuid(0);
        if (uuid != null)
            page = pagesByUuid.size() > 0 ? pagesByUuid.get(uuid) : null;
        return page;
    }

    /**
     * Only a non-overlay group is valid, and only when at least two entries in pageEntries match
     * it; the scan stops at the second match.
     */
    @Override
    public boolean isHandleValid(PageItem handle) {
        boolean isValid = false;
        if (handle instanceof PageGroupItem) {
            PageGroupItem group = (PageGroupItem) handle;
            if (!group.isGroupOverlay()) {
                int pageCount = 0;
                // Writers that lock the same pageEntries object cannot change the list during this
                // scan.
                synchronized (this.pages) {
                    for (RankedItem pair : this.pages) {
                        String uid = pair.getName();
                        if (uid == null)
                            continue;
                        PageItem page = pagesByUuid.get(uid);
                        if (page != null && matchesPageGroup(page, group)) {
                            ++pageCount;
                        }

                        if (pageCount > 1) {
                            isValid = true;
                            break;
                        }
                    }
                }
            }
        }
        return isValid;
    }

    public PageItem getPageById(long pageId) {
        PageItem page = null;

        if (this.board != null && this.board.getBoard() != null) {
            // Relies on buildIdIndex() to leave pagesById non-null; every other use of the field
            // checks for null first.
            buildIdIndex();
            page = pagesById.get(pageId);
            // When the id index has no entry, the page is looked up in the board's page list by id
            // and then resolved through the uuid index. Null when neither finds it.
            if (page == null) {
                BoardPage entry = OfflineMerger.findBySequenceOrScan(
                        this.board.getBoard().getPagesList(), pageId);
                if (entry != null && entry.hasPageUid()) {
                    page = pagesByUuid.get(entry.getPageUid());
                }
            }
        }

        return page;
    }

    public PageGroupItem getPageGroupById(long groupId) {
        if (this.board == null || this.board.getBoard() == null) {
            return null;
        }
        // Linear scan of all groups. Overlay groups and id 0 never match, so asking for 0 returns
        // null.
        for (PageGroupItem item : pageGroupsById.values()) {
            if (!item.isGroupOverlay() && item.getPageGroupId() != 0L
                    && item.getPageGroupId() == groupId) {
                return item;
            }
        }
        return null;
    }

    @Override
    public PageItem getHandleByName(String name) {
        return name == null ? null : pagesByUuid.get(name);
    }

    @Override
    public List<Member> getSummaries() {
        Vector<Member> summaries = new Vector<Member>();
        // Builds a new list, so later changes to boardsById are not reflected in the result.
        for (Long id : boardsById.keySet()) {
            summaries.add(boardsById.get(id));
        }
        return summaries;
    }

    /**
     * Reports the conversion status of resources to the listener.
     */
    private void updateConversionStatus(List<FileInfo> resources, List<BoardPage> pages) {
        // Null lists or an empty resource list report nothing.
        if (resources == null || pages == null)
            return;
        if (resources.size() <= 0)
            return;

        for (FileInfo resource : resources) {
            String uuid = resource.getUuid();
            if (uuid == null || uuid.length() == 0)
                continue;

            // Resources with a pending tag for their sequence are skipped here;
            // dispatchConversionStatus reports those with the caller's tag instead.
            HashMap<String, Object> tag = pendingConversionTags.get(uuid);
            if (tag != null)
                continue;

            String pageUuid = resource.getUuid();
            if (pageUuid == null || pageUuid.length() == 0)
                continue;

            String mediaType = resource.getMimeType();
            // For an image resource, the reported uuid becomes that of the first image page with
            // the same source id. If none matches, the resource uid is kept.
            if (mediaType != null && mediaType.startsWith("image/")) {
                for (BoardPage page : pages) {
                    if (page.getPageType() == PageType.PAGE_TYPE_IMAGE
                            && page.getOriginalSequence() == resource.getSequence()) {
                        pageUuid = page.getPageUid();
                        break;
                    }
                }
            }

            switch (resource.getStatus()) {
            // Queued is only logged; the listener hears nothing until conversion starts.
            case BOARD_RESOURCE_STATUS_QUEUED:
                LOG.debug("sequence=" + uuid + ", status=queued");
                break;

            case BOARD_RESOURCE_STATUS_CONVERTING:
                LOG.debug("sequence=" + uuid + ", status=converting, page "
                        + resource.getCurrentPage() + " of " + resource.getTotalPages());
                if (listener != null) {
                    listener.onTransferProgress(resource.getCurrentPage(),
                            resource.getTotalPages(), pageUuid);
                }
                break;

            case BOARD_RESOURCE_STATUS_CONVERTED:
                LOG.debug("sequence=" + uuid + ", status=converted");
                if (listener != null)
                    listener.onConversionDone((Object) pageUuid);
                break;

            // fall-through
            case BOARD_RESOURCE_STATUS_CONVERT_FAILED:
            // Keeping a resource unconverted is reported to the listener as a failure.
            case BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED:
                LOG.debug("sequence=" + uuid + ", status=failed");
                if (listener != null) {
                    listener.onConvertFailed((Object) pageUuid);
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Dispatch conversion notification to caller, then removes the converted
     * resources from {@link #pendingConversionTags}
     */
    private void dispatchConversionStatus() {
        if (this.board == null || this.board.getBoard() == null) {
            return;
        }

        BoardInfo board = this.board.getBoard();
        if (board.getResourceCount() <= 0)
            return;
        List<FileInfo> resources = board.getResourceList();
        for (FileInfo entry : resources) {
            String uuid = entry.getUuid();
            if (uuid == null || entry.equals(""))
                continue;
            HashMap<String, Object> tag = pendingConversionTags.get(uuid);
            if (tag != null) {
                // Tell the client app that a certain resource's status has changed
                Object clientTag = tag.get("tag");
                switch (entry.getStatus()) {
                case BOARD_RESOURCE_STATUS_QUEUED:
                    LOG.debug("sequence=" + uuid + ", status=queued");
                    break;

                case BOARD_RESOURCE_STATUS_CONVERTING:
                    LOG.debug("sequence=" + uuid + ", status=converting, page "
                            + entry.getCurrentPage() + " of " + entry.getTotalPages());
                    if (listener != null) {
                        listener.onTransferProgress(entry.getCurrentPage(), entry.getTotalPages(),
                                clientTag);
                    }
                    break;

                case BOARD_RESOURCE_STATUS_CONVERTED:
                    LOG.debug("sequence=" + uuid + ", status=converted");
                    // The tag is removed on converted, failed or kept-unconverted, so later status
                    // changes for that uid are not reported. While converting, the tag stays for
                    // further progress calls.
                    pendingConversionTags.remove(uuid);
                    if (listener != null)
                        listener.onConversionDone(clientTag);
                    break;

                // fall-through
                case BOARD_RESOURCE_STATUS_CONVERT_FAILED:
                case BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED:
                    LOG.debug("sequence=" + uuid + ", status=failed");
                    pendingConversionTags.remove(uuid);
                    if (listener != null) {
                        listener.onConvertFailed(clientTag);
                    }
                    break;

                default:
                    break;
                }

            }
        }
    }

    /**
     * Looks up a member by user id: loaded members first, then members of the
     * queued offline board, then the current user and the queued contacts.
     */
    @Override
    public Member lookupByName(String screenName) {
        if (StringUtils.isEmpty(screenName))
            return null;

        Member mo = null;
        for (Long bid : boardsById.keySet()) {
            Member entry = boardsById.get(bid);
            mo = entry;
            // Only entries with the BOARD_MEMBER role can match a cached member.
            if (mo.getInvitedState() == BinderTypes.BoardInvitedState.BOARD_MEMBER) {
                String email = mo.getUserId();
                if (email != null && email.equals(screenName))
                    return mo;
            }
        }
        // This runs only when no cached member matched. It builds a new Member on each call from
        // the offline board and does not add it to boardsById.
        if (this.board != null && this.board.getBoard() != null && this.board.getBoard().getMembersCount() > 0) {
            java.util.List<BoardMember> merged = this.board.getBoard().getMembersList();
            for (BoardMember m : merged) {
                if (m.getStatus() != BoardUserStatus.BOARD_MEMBER) {
                    continue;
                }
                String email = m.getUser().getUserId();
                if (email.equals(screenName)) {
                    mo = new Member(client);
                    mo.setLoader(this);
                    mo.setMember(m, boardId);
                    return mo;
                }
            }
        }
        // Without an offline queue the lookup ends here, so neither the current user nor the
        // contacts are checked.
        OfflineRequestQueue queue = client.getUserSession().getUserInfo();
        if (queue == null)
            return null;
        String selfId = client.getUserSession().getUserId();
        // An empty own user id also ends the lookup before the contacts are checked.
        if (StringUtils.isEmpty(selfId))
            return null;
        if (selfId.equals(screenName)) {
            mo = new Member(client);
            mo.setLoader(this);
            mo.setUser(queue.getUser(), boardId);
            return mo;
        }
        Contact contact = null;
        List<Contact> lst = queue.getUser().getContactsList();
        Iterator itr = lst.iterator();
        while (itr.hasNext()) {
            contact = (Contact) itr.next();
            // deleted contacts are skipped
            if (!contact.getIsDeleted()
                    && contact.hasUser()
                    && contact.getUser().hasUserId()
                    && contact.getUser().getUserId().equals(screenName)) {
                break;
            }
            // Clearing contact on a non-match means it is non-null after the loop only when break
            // was hit.
            contact = null;
        }

        if (contact != null) {
            // The contact's user is merged into a new builder, so the Member is built from a
            // separate UserInfo.
            UserInfo.Builder profile = UserInfo.newBuilder();
            profile.mergeFrom(contact.getUser());
            mo = new Member(client);
            mo.setLoader(this);
            mo.setUser(profile.build(), boardId);
            return mo;
        }

        return null;
    }

    @Override
    public Member findMemberById(String userId) {
        // Same lookup as lookupByName.
        return lookupByName(userId);
    }

    /**
     * The board member that stands for the group of this id: cached members first, then one built
     * from the offline board's live group members, as lookupByName does for users.
     */
    @Override
    public Member getGroupMember(String groupId) {
        if (StringUtils.isEmpty(groupId))
            return null;

        for (Member entry : boardsById.values()) {
            if (entry.isGroup() && groupId.equals(entry.getGroupId()))
                return entry;
        }
        if (this.board != null && this.board.getBoard() != null && this.board.getBoard().getMembersCount() > 0) {
            for (BoardMember m : this.board.getBoard().getMembersList()) {
                if (m.getIsDeleted() || !m.hasGroup())
                    continue;
                if (groupId.equals(m.getGroup().getId())) {
                    Member mo = new Member(client);
                    mo.setLoader(this);
                    mo.setMember(m, boardId);
                    return mo;
                }
            }
        }
        return null;
    }

    /**
     * The offline board's page entry of this key, or null.
     */
    @Override
    public BelrazoMessages.PageEntry getPageEntry(String entryKey) {
        if (StringUtils.isEmpty(entryKey) || this.board == null || this.board.getBoard() == null)
            return null;

        for (BelrazoMessages.PageEntry entry : this.board.getBoard().getPageEntriesList()) {
            if (entryKey.equals(entry.getEntryKey()))
                return entry;
        }
        return null;
    }

    @Override
    public Member lookupSummaryByName(String name) {
        // Same lookup as lookupByName.
        return lookupByName(name);
    }

    /**
     * Fills page with this binder's resource of sequence id, and makes this cache the loader of its
     * file. boardId is the caller's binder id; the resource is looked up in this binder.
     */
    @Override
    public void loadBoardPage(com.belrazo.binder.board.BoardPage page, long boardId, long id) {
        if (page == null)
            return;
        page.setLoader(this);
        page.setResource(findFile(id), this.boardId);
    }

    /**
     * Counterpart of loadBoardPage: the page stops loading and no longer loads through this cache.
     */
    @Override
    public void unloadPage(com.belrazo.binder.board.BoardPage page) {
        if (page == null)
            return;
        page.clearLoading();
        page.setLoader(null);
    }

    @Override
    public Member getSummaryById(long userId) {
        // Zero and negative ids return null without any lookup.
        if (userId <= 0) {
            return null;
        }
        Member mo = null;
        // boardsById is read with the user id as key.
        if (boardsById != null) {
            mo = boardsById.get(userId);
        }
        // The offline board is consulted only on a cache miss, and the Member built from it is not
        // cached.
        if (mo == null && this.board != null && this.board.getBoard() != null && this.board.getBoard().getMembersCount() > 0) {
            java.util.List<BoardMember> merged = this.board.getBoard().getMembersList();
            BoardMember m = OfflineMerger.findBySequence(merged, userId);
            if (m != null) {
                mo = new Member(client);
                mo.setLoader(this);
                mo.setMember(m, boardId);
            }
        }
        return mo;
    }

    /**
     * True only when the offline binder reports at least one queued request. The count is then
     * logged as a warning.
     */
    public boolean hasQueuedRequests() {
        boolean queued = false;
        int count = 0;
        if (this.board != null) {
            count = this.board.queueSize();
            if (count > 0) {
                queued = true;
                logger.warn("queued offline request count=" + count);
            }
        }
        return queued;
    }

    @Override
    public void onProgress(Object type, String attr, long current, long total) {
        if (type == null)
            return;
        if (type instanceof PageItem) {
            PageItem pageItem = (PageItem) type;
            // Progress is stored as a fraction even when no listener is set: 512 of 2048 gives
            // 0.25. total is not checked, so as double division a total of 0 yields NaN or
            // Infinity instead of throwing.
            pageItem.setProgress(current * 1.0 / total);
            if (listener != null)
                listener.onPageItemProgress((PageItem) type, current, total);
        } else if (type instanceof com.belrazo.binder.board.BoardPage) {
            com.belrazo.binder.board.BoardPage boardPage = (com.belrazo.binder.board.BoardPage) type;
            boardPage.setProgress(current * 1.0 / total);
            if (listener != null)
                listener.onBoardPageProgress((com.belrazo.binder.board.BoardPage) type, current, total);
        } else if (type instanceof HashMap) {
            HashMap map = (HashMap) type;
            if ("ServerConvert".equals(map.get("type"))) {
                Object tag = map.get("tag");
                if (listener != null)
                    listener.onTransferCanceled(current, total, tag);
            } else if ("UPLOADRECORDING".equals(map.get("type"))) {
                Object tag = map.get("tag");
                if (listener != null)
                    listener.onTransferCompleted(current, total, tag);
            }

        } else if (type instanceof FeedItem) {
            // A FeedItem gets no stored progress, and notifyProgress is skipped entirely while no
            // listener is set.
            if (listener != null) {
                notifyProgress((FeedItem) type, current, total);
            }
        }
    }

    @Override
    public void onFetched(Object type, String type1, String error) {
        if (type == null)
            return;
        if (type instanceof PageItem) {
            PageItem pageItem = (PageItem) type;
            // The loading state is reset and the download dropped from the download manager before
            // the listener is told. This happens even when no listener is set.
            pageItem.resetLoading();
            client.getEventDispatcher().removeDownload(pageItem.getDownloadId());
            if (listener != null) {
                listener.onPageItemError((PageItem) type);
            }
        } else if (type instanceof String) {
            // Only the "BOARDTHUMB" String tag is handled; other strings are ignored.
            if ("BOARDTHUMB".equals((String) type)) {
                if (listener != null)
                    listener.onBoardThumbError();
            }
        } else if (type instanceof FeedItem) {
            // A failed FeedItem is deleted and no listener callback is made.
            deleteItem((FeedItem) type);
        } else if (type instanceof com.belrazo.binder.board.BoardPage) {
            com.belrazo.binder.board.BoardPage boardPage = (com.belrazo.binder.board.BoardPage) type;
            boardPage.clearLoading();
            // the download is done (the resource manager reports it here): the page's file is ready
            if (listener != null) {
                listener.onBoardPageCreated((com.belrazo.binder.board.BoardPage) type);
            }
        } else if (type instanceof Member) {
            if (listener != null) {
                listener.onMemberError((Member) type);
            }
        }
    }

    @Override
    public String buildMeetLink(String userId, String requestId, Object tag) {
        // Returns null when core is null.
        return client == null ? null : client.getEventDispatcher().fetchResource(userId, requestId, this, tag);
    }

    @Override
    public FileInfo findBoard(long boardId) {
        // Returns null when there is no offline board. Otherwise the offline board's page groups
        // are searched, then its folders (the files in them).
        if (this.board == null || this.board.getBoard() == null)
            return null;

        FileInfo resource = findFileInfo(this.board.getBoard().getPageGroupsList(), boardId);
        return resource != null ? resource : findFileInfo(this.board.getBoard().getFoldersList(), boardId);

    }

    @Override
    public FileInfo findMeetByName(String screenName) {
        // Always returns null.
        return null;
    }

    /**
     * A null tag or a null response is ignored. An unrecognised String tag also falls through with
     * no callback.
     */
    @Override
    public void onResponse(Response response, OfflineRequest request, Object tag) {

        if (tag == null || response == null)
            return;
        if (tag instanceof String) {

            if ("BOARD".equals((String) tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onBoardSaved();
                } else {
                    if (listener != null) {
                        listener.onBoardError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("COPYPAGE".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onResourceCopied();
                } else {
                    if (listener != null) {
                        listener.onResourceCopyError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("MOVEPAGE".equals((String) tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    // The String form of this tag carries no destination or source file, so both
                    // go to deletePages as null.
                    deletePages(request, response, null, null);
                } else {
                    if (listener != null) {
                        listener.onCommitFailed(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("BOARDMEMBER".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onEntryOpened();
                } else if (response.getStatus() == ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                    if (listener != null) {
                        listener.onResetFailed(response.getDetailCode().getNumber(), response.getMessage());
                    }
                } else {
                    if (listener != null) {
                        listener.onResetFailed(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("VIEWTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    handleViewerLinks(response);
                } else {
                    if (listener != null) {
                        listener.onViewTokenError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("RECORDINGVIEWTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    handleRecordingViewToken(response);
                } else {
                    if (listener != null) {
                        listener.onResetFailed(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("EMAILVIEWTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onEmailViewed();
                } else {
                    if (listener != null) {
                        listener.onEmailTokenError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("INVITATIONTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    this.handleInvitationToken(response);
                } else {
                    if (listener != null) {
                        listener.onInvitationTokenError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("UPLOADACCESSTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    this.handleUploadToken(response);
                } else {
                    if (listener != null) {
                        listener.onUploadTokenError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("DOWNLOADURL".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    this.handleDownloadToken(response);
                } else {
                    if (listener != null) {
                        listener.onDownloadTokenError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("SEARCH".equals(tag)) {

                // The search text is taken from the first BOARD_REQUEST_SEARCH_TEXT parameter
                // before the status check, so both the result handler and the error callback get
                // it. It stays null when no such parameter exists. For this tag, request must be
                // non-null.
                String searchText = null;
                if (request.getParamsCount() > 0) {
                    Iterator<RequestItem> itr = request.getParamsList().iterator();
                    while (itr.hasNext()) {
                        RequestItem param = itr.next();
                        if (param.getType() == RequestParamType.BOARD_REQUEST_SEARCH_TEXT) {
                            searchText = param.getStringValue();
                            break;
                        }
                    }
                }
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    collectBoardPages(response, searchText);
                } else {
                    if (listener != null) {
                        listener.onSearchError(response.getStatus().getNumber(), response.getMessage(), getBoardState(), searchText);
                    }
                }
            } else if ("COPYRESOURCE".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onResourceCopied();
                } else {
                    if (listener != null) {
                        listener.onResourceCopyError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("SET_ISCONVERSATION".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {

                    if (listener != null)
                        listener.onBoardSaved();

                } else {
                    if (listener != null) {
                        listener.onBoardError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("CREATEBOARDTODO".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {

                    if (listener != null)
                        listener.onTodoCreated();

                } else {
                    if (listener != null) {
                        listener.onTodoCreateError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("CREATEFOLDER".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    // The new folder is looked up in foldersById by the id of the root page group
                    // in the response board. onFolderCreated therefore receives null when the body
                    // has no board, when the root has no id, or when that folder is not cached
                    // yet.
                    PageNode pn = null;
                    if (response.getBody().hasBoard()) {
                        BoardPageGroup leaf = PageNode.findRootPage(response.getBody().getBoard());
                        if (leaf != null && StringUtils.isNotEmpty(leaf.getUuid())) {
                            pn = foldersById.get(leaf.getUuid());
                        }
                    }
                    if (listener != null)
                        listener.onFolderCreated(pn);

                } else {
                    if (listener != null) {
                        listener.onUnpinFailed(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("DELETEFILE".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onFileDeleted();
                } else {
                    if (listener != null) {
                        listener.onDeleteFailed(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("CREATEFILEFOLDERVIEWTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    this.handleViewToken(response);
                } else {
                    if (listener != null) {
                        listener.onInviteFailed(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("COPYFILE".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onFileCopied();
                } else {
                    if (listener != null) {
                        listener.onLeaveFailed(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("MOVEFILE".equals(tag)) {
                // The board state is built before the status check so that both the success and
                // the error callback receive it. It stays without board info when the response
                // body carries no board.
                BoardState boardState = new BoardState(this.client);
                boardState.setHelper((MeetProvider) null);
                if (response.hasBody() && response.getBody().hasBoard()) {
                    BoardInfo b = response.getBody().getBoard();
                    boardState.setBoardInfo(b);
                }

                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onFileMoved(boardState);
                } else {
                    if (listener != null) {
                        String msg = response.getMessage();
                        listener.onFileMoveError(boardState, response.getMessage(), response.getStatus().getNumber());
                    }
                }
            }
        } else if (tag instanceof CommentResource) {
            if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                handlePageLink(response, (CommentResource) tag);
            } else {
                notifyItemFailed(response.getStatus().getNumber(), response.getMessage(), (CommentResource) tag);
            }
        } else if (tag instanceof FeedItem) {
            if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                handleRotationLink(response, (FeedItem) tag);
            } else {
                notifyItemError(response.getStatus().getNumber(), response.getMessage(), (FeedItem) tag);
            }
        } else if (tag instanceof java.util.Map) {
            Map map = (Map) tag;
            String type = (String) map.get("type");

            if (type == null)
                return;
            else if (type.equals("Resource")) {
                tag = map.get("tag");
                if (tag instanceof FeedItem) {
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        handleViewLink(response, (FeedItem) tag);
                    } else {
                        notifyError(response.getStatus().getNumber(), response.getMessage(), (FeedItem) tag);
                    }
                }
            } else if (type.equals("Note")) {
                tag = map.get("tag");
                if (tag instanceof PageItem) {
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        handlePageViewLink(response, (PageItem) tag);
                    } else {
                        if (listener != null) {
                            listener.onPageItemFailed(response.getStatus().getNumber(), response.getMessage(), (PageItem) tag);
                        }
                    }
                }
            } else if (type.equals("CBoardResource")) {
                Object tag2 = map.get("tag");
                if (tag2 instanceof com.belrazo.binder.board.BoardPage) {
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        handleUploadLink(response, (com.belrazo.binder.board.BoardPage) tag2);
                    } else {
                        if (listener != null) {
                            listener.onBoardPageFailed(response.getStatus().getNumber(), response.getMessage(), (com.belrazo.binder.board.BoardPage) tag2);
                        }
                    }
                }
            } else if (type.equals("UPDATEFOLDER")) {
                PageNode folder = null;
                tag = map.get("object");
                if (tag instanceof PageNode) {
                    folder = (PageNode) tag;
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        if (listener != null)
                            listener.onFolderUpdated(folder);
                    } else {
                        if (listener != null) {
                            listener.onFolderUpdateError(folder, response.getStatus().getNumber(), response.getMessage());
                        }
                    }
                }
            } else if (type.equals("DELETEFOLDER")) {
                PageNode folder = null;
                tag = map.get("object");
                if (tag instanceof PageNode) {
                    folder = (PageNode) tag;
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        if (listener != null)
                            listener.onFolderDeleted(folder);
                    } else {
                        if (listener != null) {
                            listener.onFolderDeleteError(folder, response.getMessage(), response.getStatus().getNumber());
                        }
                    }
                }
            } else if (type.equals("UPDATEFILE")) {
                PageGroupItem file = null;
                tag = map.get("object");
                // The "object" entry is cast without a check. Null passes through to the listener,
                // and any type other than PageGroupItem throws ClassCastException.
                file = (PageGroupItem) tag;

                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onPageGroupLoaded(file);
                } else {
                    if (listener != null) {
                        listener.onFileUpdateError(file, response.getMessage(), response.getStatus().getNumber());
                    }
                }
            } else if (type.equals("COPYFILES")) {
                Object oldFiles = map.get("old_files");
                Object validFiles = map.get("valid_files");
                Object toFolder = map.get("to_folder");
                Object toBoard = map.get("to_board");
                Object toNewBoard = map.get("to_newboard");
                Object iDelete = map.get("delete");

                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {

                    List<PageGroupItem> files = new ArrayList();
                    if (oldFiles != null && (oldFiles instanceof List)) {
                        // Each old file is swapped for the entry in pageGroupsById with the same
                        // local id. Files with an empty local id, or with no cached entry, are
                        // dropped, so the list passed on can be shorter than old_files. Old files
                        // come before valid files in that list.
                        List<PageGroupItem> oldFilesInUniqueServer = new ArrayList();
                        for(PageGroupItem pgi: (List<PageGroupItem>)oldFiles) {
                            String localId = pgi.getGroupUuid();
                            if (StringUtils.isNotEmpty(localId)) {
                                PageGroupItem oldPgi = pageGroupsById.get(localId);
                                if (oldPgi != null) {
                                    oldFilesInUniqueServer.add(oldPgi);
                                }
                            }
                        }
                        files.addAll(oldFilesInUniqueServer);
                    }
                    if (validFiles != null && (validFiles instanceof List)) {
                        files.addAll((List) validFiles);
                    }
                    // A missing "delete" entry means copy without delete. A present entry must be
                    // a Boolean, or the cast throws.
                    if (iDelete == null) {
                        this.copyFilesTo(files, (PageNode) toFolder, (BoardState) toBoard, (String) toNewBoard, false, false, true);
                    } else {
                        Boolean delete = (Boolean) iDelete;
                        this.copyFilesTo(files, (PageNode) toFolder, (BoardState) toBoard, (String) toNewBoard, delete.booleanValue(), false, true);
                    }
                } else {
                    if (listener != null) {
                        listener.onLeaveFailed(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if (type.equals("COPYTHENDELETE")) {
                Object tag1 = map.get("files");
                BoardState boardState = new BoardState(this.client);
                boardState.setHelper((MeetProvider) null);
                if (response.hasBody() && response.getBody().hasBoard()) {

                    boardState.setBoardInfo(response.getBody().getBoard());
                }
                // countRecords runs only on success, and only when "files" holds a List.
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (tag1 != null && (tag1 instanceof List)) {
                        countRecords(((List<PageGroupItem>) tag1));
                    }
                    if (listener != null)
                        listener.onFileMoved(boardState);
                } else {
                    if (listener != null) {
                        listener.onFileMoveError(boardState, response.getMessage(), response.getStatus().getNumber());
                    }
                }
            } else if (type.equals("MOVEPAGE")) {
                // Both entries may be absent. deletePages then receives null, the same as for the
                // String "MOVEPAGE" tag.
                String dstBoard = (String) map.get("dst_board");
                PageGroupItem srcFile = (PageGroupItem) map.get("src_file");
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {

                    deletePages(request, response, dstBoard, srcFile);
                } else {
                    if (listener != null) {
                        listener.onCommitFailed(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            } else if ("DELETEPAGEAGERMOVE".equals(type)) {
                // This cleanup runs before the status check, so it also runs when the move fails.
                // A null or empty page list for the source file causes the whole file to be
                // deleted through deleteFiles.
                PageGroupItem srcFile = (PageGroupItem) map.get("src_file");
                if (srcFile != null) {
                    List<PageItem> lastPageList = listHandlesFor((PageItem) srcFile);
                    if (lastPageList == null || lastPageList.size() == 0) {
                        // no pages left, so the whole page group is deleted
                        List<PageGroupItem> files = new ArrayList();
                        files.add(srcFile);
                        deleteFiles(files, false);
                    }
                }
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onEntryUnlocked();
                    }
                } else {
                    if (listener != null) {
                        listener.onCommitFailed(response.getStatus().getNumber(), response.getMessage());
                    }
                }

            } else if (type.equals("MOVEFILESINBINDER")) {
                Object oldFiles = map.get("old_files");
                Object validFiles = map.get("valid_files");
                Object toFolder = map.get("to_folder");

                // The board state is read before moveFilesInBinder runs. Unlike COPYFILES, old
                // files are passed on as given and are not swapped for cached entries.
                BoardState boardState = getBoardState();

                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    List<PageGroupItem> files = new ArrayList();
                    if (oldFiles != null && (oldFiles instanceof List)) {
                        files.addAll((List) oldFiles);
                    }
                    if (validFiles != null && (validFiles instanceof List)) {
                        files.addAll((List) validFiles);
                    }
                    this.moveFilesInBinder(files, (PageNode) toFolder, false);
                    if (listener != null)
                        listener.onFileMoved(boardState);
                } else {
                    if (listener != null) {
                        listener.onFileMoveError(boardState, response.getMessage(), response.getStatus().getNumber());
                    }
                }
            } else if (type.equals("SYNCFILEBEFOREUPDATE")) {
                List<PageGroupItem> oldFiles = (List<PageGroupItem>) map.get("old_files");
                String newName = (String) map.get("new_name");
                Boolean flag = (Boolean) map.get("new_flag");

                // Only the first old file is synced. The rename runs first and the flag update
                // second, each only when its value was supplied.
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {

                    if (oldFiles != null && oldFiles.size() > 0) {
                        if (StringUtils.isNotEmpty(newName)) {
                            this.renameFileWithSync(oldFiles.get(0), newName, false);
                        }
                        if (flag != null) {
                            this.updateFileFlag(oldFiles.get(0), flag.booleanValue(), false);
                        }
                    }

                } else {

                    // This path reads the first old file with no size check, so a failing request
                    // needs at least one entry in old_files.
                    if (listener != null) {
                        listener.onFileUpdateError(oldFiles.get(0), response.getMessage(), response.getStatus().getNumber());
                    }
                }
            }
        }
    }

    private void handleViewToken(Response response) {

        // Returns without notifying the listener when the body has no board, when the board has no
        // view tokens, or when core is null.
        if (response == null || !response.hasBody() || !response.getBody().hasBoard()
                || response.getBody().getBoard().getTokensCount() == 0)
            return;
        if (client == null)
            return;
        BoardInfo b = response.getBody().getBoard();
        if (b == null)
            return;
        String noteId = b.getBoardId();
        java.util.List<Token> lst = b.getTokensList();
        Iterator itr = lst.iterator();
        // Only the first view token is used; any further tokens are ignored.
        if (itr.hasNext()) {
            Token token = (Token) itr.next();
            // For token "abc" this gives serverUrl + "/v/abc" for viewing, and serverUrl +
            // "/board/" + the board id + "/download?d=&t=abc" for the download.
            String viewLink = ServerConfig.serverUrl + "/v/" + token.getToken();
            String downlink = ServerConfig.serverUrl + "/board/" + noteId + "/download?d=&t=" + token.getToken();
            if (listener != null)
                listener.onViewLinkReady(viewLink, downlink);
        } else {
            if (listener != null)
                listener.onInviteFailed(500, "view token not found in response");
        }
    }

    /**
     * Passes the first token of the response to the listener as the upload token. Nothing is
     * reported when the response has no board, no tokens or no app.
     */
    private void handleUploadToken(Response response) {
        if (response != null && response.hasObject() && response.getObject().hasBoard()
                && response.getObject().getBoard().getTokensCount() != 0 && client != null) {
            Iterator<BelrazoMessages.Token> itr = response.getObject().getBoard().getTokensList()
                    .iterator();
            if (itr.hasNext()) {
                BelrazoMessages.Token token = itr.next();
                if (listener != null) {
                    listener.setUploadToken(token.getToken());
                }
            } else if (listener != null) {
                listener.notifyUploadError(500, "upload accesstoken not found in response");
            }
        }
    }

    
    /**
     * Turns the first token into a public view URL of the form serverUrl + "/v/" + token.
     */
    private void handleRecordingViewToken(Response response) {
        if (response != null && response.hasObject() && response.getObject().hasBoard()
                && response.getObject().getBoard().getTokensCount() != 0 && client != null) {
            Iterator<BelrazoMessages.Token> itr = response.getObject().getBoard().getTokensList()
                    .iterator();
            if (itr.hasNext()) {
                BelrazoMessages.Token token = itr.next();
                String url = ServerConfig.serverUrl + "/v/" + token.getToken();
                if (listener != null) {
                    listener.onUrlReceived(url);
                }
            } else if (listener != null) {
                listener.onResetFailed(500, "view token not found in response");
            }
        }
    }

    
    private void handleInvitationToken(Response response) {
        if( response != null && response.getObject() != null && response.getObject().hasBoard() ) {
            BoardInfo boardInfo = response.getObject().getBoard();
            if ( boardInfo.getTokensCount() > 0 ) {
                Iterator<Token> itr = boardInfo.getTokensList().iterator();
                if ( itr.hasNext() ) {
                    Token token = itr.next();
                    if ( listener != null ) {
                        listener.setInvitationToken( token.getToken() );
                    }
                } else if ( listener != null ) {
                    listener.notifyInvitationError( 500, "invitation token not found in response" );
                }
            }
        }
    }

    
    /**
     * Builds a page link from the board id, the page sequence, its revision and the first token,
     * for example serverUrl + "/board/B/3/7?t=T". A missing or empty token reports an error for
     * that page.
     */
    private void handlePageViewLink(Response response, PageItem page) {
        if( response != null && response.hasObject() && response.getObject().hasBoard() ) {
            BoardInfo boardInfo = response.getObject().getBoard();
            if ( boardInfo.getTokensCount() > 0 && !StringUtils.isEmpty( boardInfo.getTokens( 0 ).getToken()) ) {
                String publicViewToken = boardInfo.getTokens( 0 ).getToken();
                String url = ServerConfig.serverUrl + "/board/" + boardId + "/" + page.getSequence() + "/" + page.getPage().getRevision() + "?t=" + publicViewToken;
                if( listener != null ) {
                    listener.onPageItemResult( url, page );
                }
            } else {
                if( listener != null ) {
                    listener.onPageItemFailed(500, "view token not found in response", page);
                }
            }
        }
            
    }

    
    /**
     * Unlike the handlers above, this one does not check the token count first, so an empty token
     * list reaches the error branch.
     */
    private void handleDownloadToken(Response response) {
        if (response != null && response.hasObject() && response.getObject().hasBoard()) {
            Iterator<BelrazoMessages.Token> itr = response.getObject().getBoard().getTokensList()
                    .iterator();
            if (itr.hasNext()) {
                BelrazoMessages.Token token = itr.next();
                String url = ServerConfig.serverUrl + "/board/" + boardId
                        + "/download?type=pdf&t=" + token.getToken();
                if (listener != null) {
                    listener.onUrlReceived(url);
                }
            } else {
                if (listener != null) {
                    listener.notifyDownloadError(500,
                            "view token not found in response");
                }
            }
        }
    }

    
    public void notifyError(int errCode, String errDesc, FeedItem feed) {
        if (listener != null) {
            listener.onFeedFailed(errCode, errDesc, feed);
        }
    }

    @Override
    public void reportProgress(com.belrazo.binder.board.BoardPage boardFile, long total, long progress) {
        if (listener != null) {
            listener.onBoardPageProgress(boardFile, total, progress);
        }
    }

    @Override
    public void reportPageState(com.belrazo.binder.board.BoardPage p) {
        if (listener != null) {
            listener.onBoardPageCreated(p);
        }
    }

    /**
     * The response must not be null here. Only a non-empty first token produces URLs. When a board
     * is present but the token is missing or empty, an error is reported for the feed item.
     */
    private void handleViewLink(BelrazoMessages.Response response, FeedItem feed) {
        if (response.hasObject()) {
            BelrazoMessages.BoardInfo b = response.getObject().getBoard();
            if (b != null) {
                String bid = b.getId();
                if (b.getTokensCount() > 0) {
                    BelrazoMessages.Token token = b.getTokens(0);
                    String tkval = token.getToken();
                    if (!StringUtils.isEmpty(tkval)) {
                        String viewurl = ServerConfig.serverUrl + "/v/" + tkval;
                        String appurl = ServerConfig.serverUrl
                                + "/t/"
                                + b.getShareToken();
                        String downloadurl = ServerConfig.serverUrl
                                + "/board/" + bid 
                                + "/download?d=&t=" + tkval;
                        forwardPageEvent(viewurl, appurl, downloadurl, feed);
                        return;
                    }
                }
                notifyError(500, "view token not found in response", feed);
            }
        }
    }

    /**
     * Same URLs as handleViewLink, but they go to the listener for the uploaded file.
     */
    private void handleUploadLink(BelrazoMessages.Response response,
            com.belrazo.binder.board.BoardPage boardFile) {
        if (response.hasObject()) {
            BelrazoMessages.BoardInfo b = response.getObject().getBoard();
            if (b != null) {
                String bid = b.getId();
                if (b.getTokensCount() > 0) {
                    BelrazoMessages.Token token = b.getTokens(0);
                    String tkval = token.getToken();
                    if (!StringUtils.isEmpty(tkval)) {
                        String viewurl = ServerConfig.serverUrl + "/v/" + tkval;
                        String appurl = ServerConfig.serverUrl
                                + "/t/"
                                + b.getShareToken();
                        String downloadurl = ServerConfig.serverUrl
                                + "/board/" + bid 
                                + "/download?d=&t=" + tkval;

                        if (listener != null) {
                            listener.onBoardPageResult(viewurl, appurl,
                                    downloadurl, boardFile);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onBoardPageFailed(500,
                            "view token not found in response", boardFile);
                }
            }
        }
    }

    /**
     * Builds the same three URLs. When the first page has its own share token, the app URL points
     * to that page instead of the board.
     */
    private void handleRotationLink(BelrazoMessages.Response response,
            FeedItem feed) {
        if (response.hasObject()) {
            BelrazoMessages.BoardInfo b = response.getObject().getBoard();
            if (b != null) {
                String bid = b.getId();
                if (b.getTokensCount() > 0) {
                    Iterator<BelrazoMessages.Token> itr = b.getTokensList()
                            .iterator();
                    if (itr.hasNext()) {
                        BelrazoMessages.Token token = itr.next();
                        String viewurl = ServerConfig.serverUrl + "/v/" + token.getToken();
                        String appurl = ServerConfig.serverUrl
                                + "/t/"
                                + b.getShareToken();
                        if (b.getPagesCount() > 0) {
                            String sharetk = b.getPages(0).getShareToken();
                            if (!StringUtils.isEmpty(sharetk)) {
                                appurl = ServerConfig.serverUrl
                                        + "/t/"
                                        + sharetk;
                            }
                        }
                        String downloadurl = ServerConfig.serverUrl
                                + "/board/" + bid 
                                + "/download?d=&t=" + token.getToken();
                        notifyUploadResult(viewurl, appurl, downloadurl, feed);
                        return;
                    }
                }
                notifyItemError(500, "view token not found in response", feed);
            }
        }
    }

    /**
     * Reports links only for a response with exactly one page holding exactly one page info. Any
     * other shape is silently ignored.
     */
    private void handlePageLink(BelrazoMessages.Response response,
            CommentResource comment) {
        if (response.hasObject()) {
            BelrazoMessages.BoardInfo b = response.getObject().getBoard();
            if (b != null) {
                if (b.getPagesCount() == 1) {
                    BoardPage bp = b.getPages(0);
                    if (bp.getPageInfosCount() == 1) {
                        BoardPage pg = bp.getPageInfos(0);
                        String appurl = ServerConfig.serverUrl + "/p/"
                                + pg.getPageId();
                        String shareurl = ServerConfig.serverUrl + "/t/"
                                + bp.getShareToken();

                        notifyItemCreated(appurl, shareurl, comment);
                    }
                }
            }
        }
    }

    
    @Override
    public int addNamesSorted(List<String> members, BinderTypes.AccessLevel level, String tag) {
        return requestMemberTokensFiltered(members, level, tag, false);
    }

    /**
     * Adds members by user id, by email and by group, all with the same role. The level must be
     * BOARD_READ or BOARD_READ_WRITE. At least one list must be non-null, though empty lists still
     * send a request with no members. Otherwise the result is 400.
     */
    @Override
    public int importItems(List<String> employees, List<String> emails,
            List<GroupWrapper> enterprises, BinderTypes.AccessLevel level, String tag,
            boolean sendEmail) {
        int res = 400;
        if ((BinderTypes.AccessLevel.BOARD_READ == level || BinderTypes.AccessLevel.BOARD_READ_WRITE == level)
                && (employees != null || emails != null || enterprises != null)
                && boardId != null
                && client != null) {
            BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);
            if (employees != null) {
                for (String employeeId : employees) {
                    UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
                    userInfoBuilder.setId(employeeId);
                    UserInfo userInfo = userInfoBuilder.build();
                    BoardMember.Builder memberEntryBuilder = BoardMember.newBuilder();
                    memberEntryBuilder.setUser(userInfo);
                    // Enum.valueOf needs a BoardAccessType constant with exactly the level's name,
                    // or it throws IllegalArgumentException.
                    BoardAccessType accessRole = BoardAccessType.valueOf(level.name());
                    memberEntryBuilder.setType(accessRole);
                    BoardMember memberEntry = memberEntryBuilder.build();
                    boardInfoBuilder.addMembers(memberEntry);
                }
            }
            if (emails != null) {
                for (String emailId : emails) {
                    UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
                    userInfoBuilder.setEmail(emailId);
                    UserInfo userInfo = userInfoBuilder.build();
                    BoardMember.Builder memberEntryBuilder = BoardMember.newBuilder();
                    memberEntryBuilder.setUser(userInfo);
                    BoardAccessType accessRole = BoardAccessType.valueOf(level.name());
                    memberEntryBuilder.setType(accessRole);
                    BoardMember memberEntry = memberEntryBuilder.build();
                    boardInfoBuilder.addMembers(memberEntry);
                }
            }

            if (enterprises != null) {
                for (GroupWrapper item : enterprises) {
                    String groupid = item.getGroupId();
                    GroupInfo.Builder groupInfoBuilder = GroupInfo.newBuilder();
                    groupInfoBuilder.setId(groupid);
                    GroupInfo groupInfo = groupInfoBuilder.build();
                    BoardMember.Builder memberEntryBuilder = BoardMember.newBuilder();
                    memberEntryBuilder.setGroup(groupInfo);
                    BoardAccessType accessRole = BoardAccessType.valueOf(level.name());
                    memberEntryBuilder.setType(accessRole);
                    BoardMember memberEntry = memberEntryBuilder.build();
                    boardInfoBuilder.addMembers(memberEntry);
                }
            }
            // Tokens are asked back only while syncing.
            boolean returnTokens = isSyncing();

            res = client.getFeedManager().inviteToBoardWithOptions(boardInfoBuilder.build(),
                    tag, this, "BOARDMEMBER", returnTokens, sendEmail, false);
        }
        return res;
    }

    

    /**
     * Adds users by id with the given role, under the same level rules as importItems. A null
     * members list returns 400, and an empty one sends a request with no members.
     */
    public int requestMemberTokensFiltered(List<String> members,
            BinderTypes.AccessLevel level, String tag, boolean cache) {
        int res = 400;
        if ((BinderTypes.AccessLevel.BOARD_READ == level || BinderTypes.AccessLevel.BOARD_READ_WRITE == level)
                && members != null && boardId != null && client != null) {
            BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);

            for (String member : members) {
                UserInfo.Builder userBuilder = UserInfo.newBuilder();
                userBuilder.setId(member);
                UserInfo user = userBuilder.build();
                BoardMember.Builder memberBuilder = BoardMember.newBuilder();
                memberBuilder.setUser(user);
                BoardAccessType accessRole = BoardAccessType
                        .valueOf(level.name());
                memberBuilder.setType(accessRole);
                BoardMember memberEntry = memberBuilder.build();

                boardInfoBuilder.addMembers(memberEntry);
            }


            res = client.getFeedManager().inviteToBoardWithOptions(boardInfoBuilder.build(), tag, this,
                    "BOARDMEMBER", isSyncing(), cache, false);
        }
        return res;
    }

    
    /**
     * Changes one member's role. Only the two read levels are accepted; anything else returns 400.
     */
    @Override
    public int addSummarySorted(Member m, BinderTypes.AccessLevel level) {
        int res = 400;
        if ((BinderTypes.AccessLevel.BOARD_READ == level || BinderTypes.AccessLevel.BOARD_READ_WRITE == level) 
                && m != null && boardId != null && client != null) {
            BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);

            BoardMember.Builder memberBuilder = BoardMember.newBuilder();
            memberBuilder.setUser(m.getUserInfo());
            BoardAccessType accessRole = BoardAccessType.valueOf(level.name());
            memberBuilder.setType(accessRole);

            BoardMember updatedMember = memberBuilder.build();
            boardInfoBuilder.addMembers(updatedMember);

            res = client.getFeedManager().setBoardAccessType(boardInfoBuilder.build(),
                    this, "BOARDMEMBER");
        }
        return res;
    }

    
    /**
     * Removes the member. The entry carries only the user info, with no access type.
     */
    @Override
    public int addSummary(Member newmember ) {
        int res = 400;
        if (newmember != null && boardId != null && client != null) {
            BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);
            
            BoardMember.Builder memberBuilder = BoardMember.newBuilder();
            memberBuilder.setUser(newmember.getUserInfo());
            
            BoardMember updatedMember = memberBuilder.build();
            boardInfoBuilder.addMembers(updatedMember);
            
            res = client.getFeedManager().expelMember(boardInfoBuilder.build(),
                    this, "BOARDMEMBER");
        }
        return res;
    }

    
    /**
     * Owners delete the board with the "BOARD" tag. Every other level leaves it with
     * "BOARDMEMBER".
     */
    @Override
    public int getTotal() {
        int res = 400;
        if (boardId != null && client != null) {
            final BoardInfo.Builder boardInfoBuilder = 
                BoardInfo.newBuilder();
            boardInfoBuilder.setId(this.boardId);
            LOG.debug("getBoardAccessType()=" + this.getSortOrder().name());
            if (this.getSortOrder() == BinderTypes.AccessLevel.BOARD_OWNER) {
                res = this.client.getFeedManager().deleteBoard(
                        boardInfoBuilder.build(), this, "BOARD");
            } else {
                res = this.client.getFeedManager().leaveBoard(
                        boardInfoBuilder.build(), this, "BOARDMEMBER");
            }
        }
        return res;
    }

    
    /**
     * Rotates each page by orderId relative to its current rotation. For example, 90 + 90 sends
     * 180. The sum is not wrapped, so 270 + 180 sends 450. An empty or null list returns 400
     * without a request.
     */
    @Override
    public int addHandlesAt(List<PageItem> items, long orderId) {
        int res = 400;
        if(items == null || items.size() == 0 || boardId == null
                || client == null) {
            // Nothing to do
            return res;
        }
        BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
        boardInfoBuilder.setId(boardId);
        
        for (PageItem pageitem : items) {
            long rotation = pageitem.getRotation()+orderId;
            BoardPage.Builder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(pageitem.getSequence());
            pageBuilder.setClientUuid(pageitem.getClientUuid());
            pageBuilder.setRotation(rotation);
            BoardPage boardpage = pageBuilder.build();
            boardInfoBuilder.addPages(boardpage);
            LOG.debug("page clientuuid="+pageitem.getClientUuid()+", rotation="+rotation);
        }
        res = client.getFeedManager().updatePage(boardInfoBuilder.build());
        return res;
    }

    @Override
    public int addHandlesNamed(List<PageItem> items, String type, boolean rotated) {
        return movePages(items, null, null, type, true, true, rotated, null);
    }

    
    @Override
    public int addHandlesFlagged(List<PageItem> items, BoardState state, boolean rotated) {
        return movePages(items, null, state, null, true, true, rotated, null);
    }

    
    /**
     * Sends a "deleted" marker for every page of every user board in the offline request, using
     * only sequence and client uuid. Nothing is sent unless there is at least one user board and
     * both boardId and app are set.
     */
    private void deletePages(OfflineRequest request, Response response, String destBoardId, PageGroupItem parent) {
        if (request != null && request.hasPayload() && request.getPayload().hasBoard()
                && request.getPayload().getBoard().getUserBoardsCount() != 0
                && boardId != null && client != null) {
            BoardInfo.Builder boardInfoBuilder = 
                    BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);
            List<UserBoard> userboards = request.getPayload().getBoard().getUserBoardsList();
            for ( UserBoard userboard : userboards ) {
                if (userboard.hasBoard() && userboard.getBoard().getPagesCount() != 0) {
                    List<BoardPage> pages = userboard.getBoard().getPagesList();
                    for ( BoardPage page : pages ) {
                        BoardPage.Builder boardPageBuilder = 
                                BoardPage.newBuilder();
                        boardPageBuilder.setSequence(page.getSequence());
                        boardPageBuilder.setClientUuid( page.getClientUuid());
                        boardPageBuilder.setIsDeleted(true);
                        BoardPage boardPage = boardPageBuilder.build();
                        boardInfoBuilder.addPages(boardPage);
                    }
                }
            }
            // This local map hides the cache field. It travels with the request, so the type, the
            // optional source group and the original response come back with the reply.
            Map<String, Object> cache = new HashMap<String, Object>();
            cache.put("type", "DELETEPAGEAGERMOVE");
            if (parent != null) {
                cache.put("src_file", parent);
            }

            cache.put("tag", response);
            int res;
            // Moving pages within the same board uses updateBoardSuppressFeed. Any other or empty
            // destination uses updateBoard.
            if (StringUtils.isNotEmpty(destBoardId) && destBoardId.equals(boardId)) {
                res = client.getFeedManager().updateBoardSuppressFeed(
                        boardInfoBuilder.build(), this, cache);
            } else {
                res = client.getFeedManager().updateBoard(
                        boardInfoBuilder.build(), this, cache);
            }
            // Only 10001 counts as accepted here. Any other code is passed to the listener as a
            // delete error.
            if (res != 10001) {
                if (listener != null) {
                    listener.onDeleteFailed(
                            res, "Delete pages failed");
                }
            }
        }
    }

    
    /**
     * Deletes one page, or the cover page group of a group item. Returns 400 without sending
     * anything when the item, boardId or app is missing.
     */
    @Override
    public int indexOfHandle(PageItem p) {
        int res = 400;
        if (p == null || boardId == null || client == null) {
            return res;
        }
        BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
        boardInfoBuilder.setId(boardId);
        
        // A group is deleted through its cover client uuid. If that uuid is empty, the request
        // carries no page group at all.
        if (p.isPageGroup()) {
            String coverId = ((PageGroupItem) p).getGroupClientUuid();
            if (!StringUtils.isEmpty(coverId)) {
                BoardPageGroup.Builder pgupdateBuilder = BoardPageGroup.newBuilder();
                pgupdateBuilder.setClientUuid(coverId);
                pgupdateBuilder.setDeleted(true);
                BoardPageGroup pageUpdate = pgupdateBuilder.build();
                boardInfoBuilder.addPageGroups(pageUpdate);
            }
        } else {
            BoardPage.Builder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(p.getSequence());
            pageBuilder.setClientUuid(p.getClientUuid());
            pageBuilder.setIsDeleted(true);
            BoardPage boardpage = pageBuilder.build();
            boardInfoBuilder.addPages(boardpage);
        }
        List<RequestItem> requests = null;
        // Deleting the first page also asks the server to update the cover.
        if (isFirstPage(p)) {
            requests = new ArrayList<RequestItem>();
            RequestItem.Builder builder = RequestItem.newBuilder();
            builder.setType(RequestParamType.BOARD_REQUEST_UPDATE_COVER);
            RequestItem request = builder.build();
            requests.add(request);
        }

        // The group path deletes the file with its pages, as the Files tab does, and does not pass
        // requests, so the cover and push-notification requests apply to single pages only.
        if (p.isPageGroup()) {
            res = client.getFeedManager().deleteFilesAndPages(boardInfoBuilder.build());
        } else {
            // Push notifications are turned off for this removal while a sync is in progress.
            if (isSyncing()) {
                if (requests == null) {
                    requests = new ArrayList<RequestItem>();
                }
                RequestItem.Builder builder = RequestItem.newBuilder();
                builder.setType(RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                RequestItem request = builder.build();
                requests.add(request);
            }
            res = client.getFeedManager().deletePage(boardInfoBuilder.build(), requests);
        }

        // For this call 10000 means success. The page should then no longer be in pagesByUuid, and
        // if it still is, only an error is logged; the result is returned unchanged.
        if (res == 10000) {
            boolean success = true;
            // ConcurrentHashMap rejects null keys, so the item's client uuid must be set at this
            // point.
            if ( pagesByUuid.get(p.getClientUuid()) != null )
                success = false;
            if (!success) {
                LOG.error("page not deleted");
            }
        } else {
            LOG.error("page delete failed, result=" + res);
        }
        return res;
    }

    
    /**
     * Sends view, app and download URLs built from the first token to the listener.
     */
    private void handleViewerLinks(BelrazoMessages.Response response) {
        if (response != null
                && response.hasObject()
                && response.getObject().hasBoard()
                && response.getObject().getBoard()
                        .getTokensCount() != 0 && client != null) {
            BelrazoMessages.BoardInfo boardinfo = response.getObject().getBoard();
            String bid = boardinfo.getId();
            Iterator<BelrazoMessages.Token> itr = boardinfo.getTokensList()
                    .iterator();
            if (itr.hasNext()) {
                BelrazoMessages.Token token = itr.next();
                String viewurl = ServerConfig.serverUrl + "/v/" + token.getToken();
                String appurl = ServerConfig.serverUrl + "/t/"
                        + boardinfo.getShareToken();
                String downloadurl = ServerConfig.serverUrl
                        + "/board/" + bid
                        + "/download?d=&t=" + token.getToken();
                if (listener != null) {
                    listener.onPropertiesChanged(viewurl, appurl, downloadurl);
                }
            } else {
                if (listener != null) {
                    listener.notifyViewerError(500,
                            "view token not found in response");
                }
            }
        }
    }

    
    @Override
    public int getOffset() {
        int res = 400;
        if (boardId != null && client != null) {
            final BoardInfo.Builder boardInfoBuilder = 
                BoardInfo.newBuilder();
            boardInfoBuilder.setId(this.boardId);
            res = this.client.getFeedManager().createBoardViewToken(boardInfoBuilder.build(), this, "VIEWTOKEN");
        }
        return res;
    }

    
    /**
     * Requests a view token to be emailed to the given addresses. A null list returns 400.
     */
    @Override
    public int addNames(List<String> items, String tag) {
        int res = 400;
        if (boardId == null || client == null || items == null) {
            return res;
        }

        final BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
        boardInfoBuilder.setId(this.boardId);
        res = client.getFeedManager().createEmailViewToken(boardInfoBuilder.build(),
                items, tag, this, "EMAILVIEWTOKEN");
        return res;
    }

    /**
     * Requests one view token that covers all the given pages. Group items are expanded to their
     * children.
     */
    @Override
    public int removeHandles(List<PageItem> items) {
        int res = 400;
        if (items == null || boardId == null || client == null) {
            return res;
        }
        final Token.Builder tokenBuilder = Token.newBuilder();
        for (PageItem pitem : items) {
            if (pitem.isPageGroup()
                    && (pitem instanceof PageGroupItem)) {
                List<PageItem> childs = this.listHandlesFor(pitem);
                if (childs != null) {
                    for (PageItem child : childs) {
                        // Ids of zero or less are skipped, so the token can end up with no pages.
                        // The request is still sent, including when the list is empty.
                        long id = resolveId(child);
                        if (id > 0) {
                            final BoardPage.Builder pageBuilder = BoardPage
                                    .newBuilder();
                            pageBuilder.setSequence(id);
                            tokenBuilder.addPages(pageBuilder.build());
                        }
                    }
                }
            } else {
                long id = resolveId(pitem);
                if (id > 0) {
                    final BoardPage.Builder pageBuilder = BoardPage
                            .newBuilder();
                    pageBuilder.setSequence(id);
                    tokenBuilder.addPages(pageBuilder.build());
                }
            }
        }
        
        final BoardInfo.Builder boardInfoBuilder = BoardInfo
                .newBuilder();
        boardInfoBuilder.setId(this.boardId);
        boardInfoBuilder.addTokens(tokenBuilder.build());
        res = this.client.getFeedManager().createBoardViewToken(
                boardInfoBuilder.build(), this, "VIEWTOKEN");
        return res;
    }

    /**
     * Same page collection as removeHandles, but the token is requested for emailing to tags under
     * the given type.
     */
    @Override
    public int addHandlesNamedTags(List<PageItem> items, List<String> tags,
            String type) {
        int res = 400;
        if (items == null || tags == null || boardId == null || client == null) {
            return res;
        }
        final Token.Builder tokenBuilder = Token.newBuilder();

        for (PageItem pitem : items) {
            if (pitem.isPageGroup()
                    && (pitem instanceof PageGroupItem)) {
                List<PageItem> childs = this.listHandlesFor(pitem);
                if (childs != null) {
                    for (PageItem child : childs) {
                        long id = resolveId(child);
                        if (id > 0) {
                            final BoardPage.Builder pageBuilder = BoardPage
                                    .newBuilder();
                            pageBuilder.setSequence(id);
                            tokenBuilder.addPages(pageBuilder.build());
                        }
                    }
                }
            } else {
                long id = resolveId(pitem);
                if (id > 0) {
                    final BoardPage.Builder pageBuilder = BoardPage
                            .newBuilder();
                    pageBuilder.setSequence(id);
                    tokenBuilder.addPages(pageBuilder.build());
                }
            }
        }
        
        
        final BoardInfo.Builder boardInfoBuilder = BoardInfo
                .newBuilder();
        boardInfoBuilder.setId(this.boardId);
        boardInfoBuilder.addTokens(tokenBuilder.build());
        res = this.client.getFeedManager().createEmailViewToken(
                boardInfoBuilder.build(), tags, type, this,
                "EMAILVIEWTOKEN");
        return res;
    }

    /**
     * Needs at least one tag. A file with sequence 0 exists only locally and gets 500 without a
     * server call.
     */
    @Override
    public int addEntryWithTags(com.belrazo.binder.board.BoardPage item, List<String> tags, String tag) {
        int res = 400;
        if (tags == null || tags.size() == 0 || item == null || boardId == null
                || client == null) {
            return res;
        }
        final Token.Builder tokenBuilder = Token.newBuilder();
        
        if (item.getSequence() == 0) {
            // local resources, revisit
            LOG.error("public view url not supported in offline mode");
            res = 500;
        } else {
            final FileInfo.Builder fitemBuilder = FileInfo
                    .newBuilder();
            fitemBuilder.setSequence(item.getSequence());
            tokenBuilder.addResources(fitemBuilder.build());

            final BoardInfo.Builder boardInfoBuilder = BoardInfo
                    .newBuilder();
            boardInfoBuilder.setId(this.boardId);
            boardInfoBuilder.addTokens(tokenBuilder.build());

            res = this.client.getFeedManager().createEmailViewToken(
                    boardInfoBuilder.build(), tags, tag,
                    this, "EMAILVIEWTOKEN");
        }
        return res;
    }

    
    /**
     * Uses the feed item's own board id rather than this session's boardId. A missing file or a
     * sequence of 0 returns 500.
     */
    @Override
    public int addNode(FeedItem item) {
        int res = 400;
        if (item == null || boardId == null || client == null) {
            return res;
        }
        
        FileInfo finfo = item.getFile();
        if (finfo != null) {
            long viewid = finfo.getSequence();
            if (viewid == 0) {
                // local resources, revisit
                LOG.error("public view url not supported in offline mode");
                res = 500;
            } else {
                final BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
                String bid = item.getBoardName();
                boardInfoBuilder.setId(bid);
                final FileInfo.Builder fitemBuilder = FileInfo.newBuilder();
                fitemBuilder.setSequence(viewid);
                boardInfoBuilder.addResource(fitemBuilder.build());
                // The type and the item come back with the reply, so the response can be matched
                // to this feed item.
                Map<String, Object> cache = new HashMap<String, Object>();
                cache.put("type", "Resource");
                cache.put("tag", item);
                res = this.client.getFeedManager().createBoardViewToken(
                        boardInfoBuilder.build(), this, cache);
            }
        } else {
            res = 500;
        }
        return res;    
    }

    
    /**
     * Rounds the progress of the last page to the next hundred. For example, 250 gives (int)(350 /
     * 100) = 3, so "300.0". An exact hundred also moves up: 300 gives "400.0". The result is a
     * float string, so it always ends in ".0".
     */
    private String roundUpToHundred() {
        // The index is the page count minus one, so with no pages progressAt is asked for index
        // -1.
        float totalProgress = getPageNumber(getPageCount() - 1);
        return String.valueOf((float) (100 * (int) ((totalProgress + 100) / 100)));
    }

    /**
     * Picks a number for a new page placed just before the given page, halfway between the numbers
     * at sequence - 1 and sequence. For example, neighbours 100 and 200 give "150.0". A missing
     * page, an unknown page or a neighbour numbered 0 falls back to roundUpToHundred().
     */
    public String pageNumberFor(PageItem page) {
        if (page == null) {
            return roundUpToHundred();
        }
        int sequence = indexOfPage(page.getPageUid());
        // A page at the front has no lower neighbour to average with.
        if (sequence == 0) {
            return defaultPageNumber();
        } else if (sequence == -1) {
            return roundUpToHundred();
        }
        float before = getPageNumber(sequence - 1);
        float after = getPageNumber(sequence);
        if (before == 0 || after == 0) {
            return roundUpToHundred();
        }
        float value = (before + after) / 2;
        // Zero is kept out of page numbers. For example, neighbours -100 and 100 average to 0, so
        // -50 is used instead.
        if (value == 0) {
            value = (before + 0) / 2;
        }
        // When before and after are adjacent floats, the midpoint rounds onto one of them and no
        // number fits between the two pages.
        if (value == after || value == before) {
            LOG.error("cannot find page number between " + before + " and " + after);
            return roundUpToHundred();
        }
        return String.valueOf(value);
    }

    /**
     * Gives a number below the first page, rounded to a hundred. The int cast truncates toward
     * zero: top 350 gives 200, top 150 or 100 gives 0, which becomes -100, and top -50 gives -100.
     */
    private String defaultPageNumber() {
        float top = getPageNumber(0);
        float float_number = ((int) ((top - 100) / 100)) * 100;
        if (float_number == 0) {
            float_number -= 100;
        }
        return String.valueOf(float_number);
    }

    /**
     * Reports only items that are already in the local maps. Entries with an empty client uuid or
     * a non-positive sequence are skipped. The listener is still called, with empty lists, when
     * the response carries no board.
     */
    private void collectBoardPages(Response res, String clientUuid) {
        if (res == null || res.hasObject() == false) {
            return;
        }
        Vector<PageItem> pages = new Vector<PageItem>();
        Vector<FeedItem> annotations = new Vector<FeedItem>();
        Vector<BoardItem> comments = new Vector<BoardItem>();
        BoardInfo info = res.getObject().getBoard();
        if (info == null) {
            if (listener != null) {
                listener.onBoardContentsLoaded(annotations, pages, comments, getCurrentItem(), clientUuid);
            }
            return;
        }
        if (info.getPagesCount() > 0) {
            for (BoardPage pg : info.getPagesList()) {
                String pgId = pg.getClientUuid();
                if (pgId == null || pgId.length() <= 0) {
                    continue;
                }
                PageItem page = pagesByUuid.get(pgId);
                if (page != null) {
                    pages.add(page);
                }
            }
        }

        if (info.getFeedsCount() > 0) {
            for (ObjectFeed msg : info.getFeedsList()) {
                long id = msg.getSequence();
                if (id > 0l) {
                    FeedItem annotation = annotationsByUuid.get(String.valueOf(id));
                    if (annotation != null)
                        annotations.add(annotation);
                }
            }
        }

        if (info.getTodosCount() > 0) {
            for (BoardTodo todo : info.getTodosList()) {
                String key = todo.getClientUuid();
                if (key != null && key.length() > 0) {
                    BoardItem item = attachmentsByKey.get(key);
                    if (item != null) {
                        comments.add(item);
                    }
                } else
                    continue;
            }
        }

        if (listener != null) {
            listener.onBoardContentsLoaded(annotations, pages, comments, getCurrentItem(), clientUuid);
        }
    }

    @Override
    public int indexOfName(String keyword) {

        // Only the first 100 results are requested.
        return runSearch(keyword, 0, 100);
    }

    public int runSearch(String keyword, int start, int size) {

        // Returns 500 without sending a request when there is no app or keyword.
        if (client == null || keyword == null) {
            return 500;
        }

        BoardInfo.Builder builder = BoardInfo.newBuilder();
        builder.setId(boardId);

        //build boardInfo
        BoardInfo boardInfo = builder.build();

        return client.getFeedManager().searchBoard(boardInfo, keyword, start, size, this, "SEARCH");
    }

    @Override
    public String getLabelFor(String clientUuid) {

        PageGroupItem group = getRecordByName(clientUuid);
        return group != null ? group.getPageGroupKey() : null;
    }

    @Override
    public PageItem mergeHandle(List<PageItem> pages, String name, PageItem beforePage, PageNode parent) {
        if (boardId == null || client == null) {
            return null;
        }
        String firstPageUid = null;
        for (PageItem page : pages) {
            if (page.isPageGroup()) {
                LOG.debug("cannot use CBoardPageGroup to create group");
                return null;
            }
            firstPageUid = (firstPageUid == null ? page.getPageUid() : firstPageUid);
        }
        int count = pages.size();
        // rank: 100, 200, 300, ...
        float seq = (int) (((getPageNumber(getPageCount() - 1) + 100) / 100)) * 100;
        float step = 100f;
        // append to last page if before page is nil
        if (beforePage != null && count > 0) {
            // idx: index of beforePage in rankedItems
            int idx = indexOfPage(beforePage.getPageUid());
            if (idx == 0) {
                // beforePage is the first page: number the new pages below it, 100 apart
                seq = (int) (((getPageNumber(0) - 100) / 100)) * 100 - (count * 100f);
                step = 100;
            } else if (idx > 0) {
                float before = getPageNumber(idx - 1);
                float after = getPageNumber(idx);
                if (before < after) {
                    // Spreads the pages evenly inside the gap. For example, before 100, after 200
                    // and 3 pages gives step 25 and numbers 125, 150, 175.
                    step = (after - before) / (count + 1);
                    seq = before + step;
                } else if (before == after) {
                    // equal numbers: renumber the following pages to make room
                    step = (100 + before - before) / (count + 1);
                    seq = before + step;
                    after += 100;
                    // page number 0 is skipped
                    if (after == 0) {
                        after += 100;
                    }
                    BoardInfo.Builder reqBoardBuilder = BoardInfo.newBuilder();
                    reqBoardBuilder.setId(boardId);
                    // Held for the whole loop so the index walk sees a stable size and order.
                    synchronized (this.pages) {

                        for (int i = idx, size = this.pages.size(); i < size; ++i) {
                            RankedItem item = this.pages.get(i);
                            // Renumbering stops at the first page whose rank already clears the
                            // next free number.
                            if (item.getRank() >= after) {
                                break;
                            }
                            BoardPage.Builder reqBoardPageBuilder = BoardPage.newBuilder();
                            // The server sequence identifies the page when present; otherwise its
                            // client uuid does.
                            if (item.getId() > 0) {
                                reqBoardPageBuilder.setSequence(item.getId());
                            } else if (StringUtils.isNotEmpty(item.getName())) {
                                reqBoardPageBuilder.setClientUuid(item.getName());
                            }
                            reqBoardPageBuilder.setPageNumber(String.valueOf(after));
                            after += 100;
                            // page number 0 is skipped
                            if (after == 0) {
                                after += 100;
                            }
                            reqBoardBuilder.addPages(reqBoardPageBuilder.build());
                        }
                    }
                    // Renumbering is sent only if some page moved. A failure here returns before
                    // any group is created.
                    if (reqBoardBuilder.getPagesCount() > 0) {
                        if (client.getFeedManager().updatePage(reqBoardBuilder.build()) != 10000) {
                            LOG.error("update remaining pages after " + before + " failed");
                            return null;
                        }
                    }
                } else {
                    LOG.error("cannot find page number between " + before + " and " + after);
                }
            }
        }

        // The group is identified by this fresh uuid, which the server gives it as its uuid too.
        String groupClientUuid = UUID.randomUUID().toString();
        String beforePageId = beforePage == null ? "" : beforePage.getPageUid();
        LOG.info("group clientUuid=" + groupClientUuid + ", firstPage clientUuid="
                + firstPageUid + ", beforePage clientUuid=%@" + beforePageId);
        BoardPageGroup.Builder reqBuilder = BoardPageGroup.newBuilder();
        reqBuilder.setName(name);
        reqBuilder.setClientUuid(groupClientUuid);

        BoardInfo.Builder binfoBuilder = BoardInfo.newBuilder();
        binfoBuilder.setId(boardId);
        // With a parent, the new group is sent nested under the chain of its ancestors rather than
        // as a top-level group.
        if (parent != null) {
            BoardPageGroup.Builder subPageGroupBuilder = BoardPageGroup.newBuilder();
            subPageGroupBuilder.setId(parent.getPageId());

            // optional, for creating subpagegroup
            subPageGroupBuilder.addChildren(reqBuilder.build());

            binfoBuilder.addPageGroups(buildParentChain(parent, subPageGroupBuilder).build());
        } else {
            binfoBuilder.addPageGroups(reqBuilder.build());
        }

        if (client.getFeedManager().createPageGroup(binfoBuilder.build()) != 10000) {
            LOG.error("create pagegroup failed, groupId=" + groupClientUuid);
            return null;
        }

        PageGroupItem group = getRecordByName(groupClientUuid);
        if (group == null) {
            group = sentGroup(reqBuilder, parent);
        }

        // An empty page list yields an empty group and no page update.
        if (count == 0) {
            return group;
        }

        // add pages to pagegroup
        BoardInfo.Builder ibuilder = BoardInfo.newBuilder();
        ibuilder.setId(boardId);
        for (PageItem po : pages) {
            BoardPage.Builder pbuilder = BoardPage.newBuilder();
            pbuilder.setClientUuid(po.getPageUid());
            pbuilder.setSequence(po.getPageNumber());
            pbuilder.setPageGroupUuid(groupClientUuid);
            // Pages get consecutive numbers seq, seq + step, and so on, in list order.
            pbuilder.setPageNumber("" + seq);
            pbuilder.setOriginalSequence(0L);
            pbuilder.setOriginalClientUuid("");

            ibuilder.addPages(pbuilder.build());

            seq += step;
        }

        if (client.getFeedManager().updatePage(ibuilder.build()) != 10000) {
            LOG.error("add pages to pagegroup failed, groupId=" + groupClientUuid);
            return null;
        }

        // This only logs pages whose group id differs after the update; the group is still
        // returned.
        for (PageItem po : pages) {
            if (po.getPageNote() != null && !po.getPageNote().equals(groupClientUuid)) {
                LOG.error("page group id not set correctly, sequence=" + po.getPageNumber() + ", clientUuid="
                        + po.getPageUid() + ", groupId=" + po.getPageNote());
            }
        }

        return group;
    }

    @Override
    public PageGroupItem getRecordByName(String pageGroupId) {
        if (pageGroupId == null) {
            return null;
        } else {
            return pageGroupsById.get(pageGroupId);
        }
    }

    @Override
    public int requestRecordingViewToken() {
        if (StringUtils.isEmpty(boardId)) {
            LOG.error("empty board id");
            return 500;
        }

        BoardInfo.Builder builder = BoardInfo.newBuilder();
        builder.setId(boardId);

        FileInfo.Builder fbuilder = FileInfo.newBuilder();
        fbuilder.setType(ResourceType.BOARD_RESOURCE_SESSION_AS_VIDEO.name());
        builder.addResource(fbuilder.build());

        return client.getFeedManager().createBoardViewToken(builder.build(), this, "RECORDINGVIEWTOKEN");
    }

    @Override
    public FeedItem createNodeFrom(ObjectFeed msg) {
        // Deleted messages never map to a cached annotation.
        if (msg == null || (msg.getDeleted() == true)) {
            return null;
        }
        FeedItem annotation = null;
        long id = msg.getSequence();
        // Uses the server sequence when it is positive, otherwise the key from keyOf(msg).
        if (id > 0l) {
            String key = String.valueOf(id);
            annotation = annotationsByUuid.get(key);
        } else {
            String txid = getItemTitle(msg);
            if (!StringUtils.isEmpty(txid)) {
                annotation = annotationsByUuid.get(txid);
            }
        }
        return annotation;
    }

    @Override
    public FeedItem getNodeById(long id) {
        FeedItem annotation = null;
        if (id > 0l) {
            String key = String.valueOf(id);
            annotation = annotationsByUuid.get(key);
        }

        return annotation;
    }

    @Override
    public String getOwnerId() {
        if (this.board == null || this.board.getBoard() == null) {
            return null;
        }
        return this.board.getBoard().getDescription();
    }

    @Override
    public int countByName(String ownerId) {
        int result = 10000;
        if (ownerId == null) {
            ownerId = "";
        }

        if (boardId != null && client != null) {
            String oldOwnerId = getOwnerId();
            // No request is sent when the description already holds this non-empty value.
            if (StringUtils.isNotEmpty(oldOwnerId) && oldOwnerId.equals(ownerId)) {
                return result;
            }
            BoardInfo.Builder builder = BoardInfo.newBuilder();
            builder.setId(boardId);
            builder.setDescription(ownerId);

            result = client.getFeedManager().updateBoard(builder.build());
            // Success is logged as an error if the cached description still differs afterwards,
            // but 10000 is still returned.
            if (result == 10000) {
                String newOwnerId = getOwnerId();
                if (newOwnerId != null) {
                    if (!newOwnerId.equals(ownerId)) {
                        LOG.error("description not updated");
                    }
                }
            } else {
                LOG.error("update board failed, result=" + result);
            }
        } else {
            result = 400;
        }
        return result;

    }

    @Override
    public int countBinders(BoardItem todo) {
        if (todo == null || StringUtils.isEmpty(todo.getClientUuid())) {
            return 0;
        }
        int count = 0;
        List<FeedItem> annotations = annotationListsByUuid.get(todo.getClientUuid());
        if (annotations == null || annotations.size() == 0) {
            return count;
        }

        for (FeedItem item : annotations) {
            BinderTypes.FeedType type = item.getFeedType();

            if (type == BinderTypes.FeedType.FEED_TODO_DUE_DATE_ARRIVE) {
                continue;
            }
            if (type == BinderTypes.FeedType.FEED_TODO_COMMENT) {
                CommentResource comment = item.getFirstBoardItem();
                if (comment != null && !comment.isPending()) {
                    count++;
                } else {
                    continue;
                }
            } else {
                count++;
            }
        }
        return count;
    }

    private int syncGroupPages(PageGroupItem group) {
        int count = 0;
        List<PageItem> pages = listHandlesFor(group);

        if (pages != null && pages.size() == 0) {
            group.setPage((BoardPage) null, boardId);
        } else {
            PageItem item = pages.get(0);
            BoardPage first = item.getPage();
            group.setPage(first, boardId);
            count = pages.size();
        }

        return count;
    }

    @Override
    public PageGroupItem findRecordByHandle(PageItem item) {

        if (!loaded || item == null || item.getPageUid() == null) {
            // not enough info
            return null;
        }
        PageGroupItem group = null;
        if (!StringUtils.isEmpty(item.getPageGroupUuid())) {
            group = pageGroupsById.get(item.getPageGroupUuid());
        } else {
            String itemId = item.getPageUid();
            group = pageGroupsById.get(itemId);
        }
        if (group == null) {
            group = pageGroupsByKey.get(item.getPageUid());
        }

        return group;
    }

    private PageGroupItem findGroupOfPage(BoardPage page) {
        PageGroupItem group = null;

        // Same lookup order as findRecordByHandle, but from a BoardPage.
        if (!loaded) {
            // not enough info
            return null;
        }

        if (!StringUtils.isEmpty(page.getPageGroupUuid())) {
            group = pageGroupsById.get(page.getPageGroupUuid());
        } else {
            String id = page.getClientUuid();
            group = pageGroupsById.get(id);
        }

        if (group == null) {
            group = pageGroupsByKey.get(page.getClientUuid());
        }

        return group;
    }

    @Override
    public List<PageItem> listHandlesFor(PageItem group) {
        List<PageItem> items = null;
        if (group == null) {
            return items;
        }

        items = new ArrayList<PageItem>();
        if (!group.isPageGroup() || !(group instanceof PageGroupItem)) {
            return items;
        }

        PageGroupItem pageGroup = (PageGroupItem) group;
        // It's possible that this group only list one page
        if (pageGroup.isGroupOverlay()) {
            String uid = pageGroup.getPageUid();
            if (StringUtils.isNotEmpty(uid)) {
                PageItem item = pagesByUuid.get(uid);
                // only a page that is not in a page group
                if (item != null && StringUtils.isEmpty(item.getPageNote())) {
                    items.add(item);
                }
            }
            return items;
        }

        // Pages are returned in display order, filtered by matchesTask.
        int count = getPageCount();
        for (int i = 0; i < count; i++) {
            String itemId = getPageUuid(i);
            if (!StringUtils.isEmpty(itemId)) {
                PageItem item = pagesByUuid.get(itemId);
                if (item != null) {
                    if (matchesPageGroup(item, pageGroup)) {
                        items.add(item);
                    }
                }
            }
        }

        return items;
    }

    public boolean hasCurrentUserBoard() {
        // True if any cached member has the current user's id.
        String creatorId = client.getUserSession().getUserId();
        if (!StringUtils.isEmpty(creatorId)) {
            Iterator<Long> it = boardsById.keySet().iterator();
            while (it.hasNext()) {
                Long boardId = it.next();

                Member m = boardsById.get(boardId);
                if (!StringUtils.isEmpty(m.getUserId()) && m.getUserId().equals(creatorId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isBusy() {
        String creatorId = client.getUserSession().getUserId();
        boolean busy = (!StringUtils.isEmpty(creatorId)) && (!hasCurrentUserBoard())
                && getSortOrder() == BinderTypes.AccessLevel.BOARD_OWNER ? true : false;
        return busy;
    }

    @Override
    public int setSortOrder(BinderTypes.AccessLevel sortOrder) {
        if (boardId == null || client == null) {
            return 400;
        }
        String groupId = client.getUserSession().getUserId();
        if (StringUtils.isEmpty(groupId)) {
            return 400;
        }

        BoardInfo.Builder builder = BoardInfo.newBuilder();
        builder.setId(boardId);

        GroupInfo.Builder ginfoBuilder = GroupInfo.newBuilder();
        ginfoBuilder.setId(groupId);

        BoardMember.Builder mbuilder = BoardMember.newBuilder();
        mbuilder.setGroup(ginfoBuilder.build());
        mbuilder.setAccessType(BoardAccessType.valueOf(sortOrder.name()));

        builder.addMembers(mbuilder.build());

        //build boardInfo
        BoardInfo boardInfo = builder.build();

        return client.getFeedManager().inviteToBoard(boardInfo, (String) null, this, "BOARDMEMBER");
    }

    @Override
    public void onKeyedSuccess(Object userObject, String notifyCenter, String name,
                             OfflineRequest req, Response res) {
        String commentId = res.getId();
        // Only HashMap user objects carrying a "type" entry are handled; all other completions are
        // ignored.
        if (userObject instanceof HashMap) {
            HashMap map = (HashMap) userObject;
            Object typeObj = map.get("type");
            if (typeObj != null) {
                if (((String) typeObj).equals("ServerConvert")) {
                    Object tag = map.get("tag");
                    // A non-empty response id means the conversion started. The map is stored
                    // under that id before dispatchConversionStatus() runs, so later status
                    // updates can find the tag.
                    if (!StringUtils.isEmpty(commentId)) {
                        if (listener != null)
                            listener.onDataCreated(tag);
                        pendingConversionTags.put(commentId, map);
                        dispatchConversionStatus();
                    } else {
                        if (listener != null)
                            listener.onConvertFailed(tag);
                    }
                } else if (((String) typeObj).equals("UPLOADRECORDING")) {
                    Object tag = map.get("tag");
                    if (!StringUtils.isEmpty(commentId)) {
                        if (listener != null)
                            listener.onDataSaved(tag);
                    } else {
                        if (listener != null)
                            listener.onDataCleared(tag);
                    }
                }
            }
        }
    }

    @Override
    public void onTransferFailed(Object userObject, String notifyCenter, OfflineRequest req, Response res) {
    }

    @Override
    public CommentResource createEntry(String number, String text, long time, String uuid) {
        return createOfflineComment(number, null, text, time, uuid);
    }

    /**
     * Creates a comment through the service and returns the cached copy keyed by its client uuid.
     * Returns null if there is no board or app, if the call fails, or if the cache has no entry
     * afterwards.
     */
    public CommentResource createOfflineComment(String file, String richText,
                                                String text, long pageNumber, String commentUuid) {
        CommentResource comment = null;

        if (boardId == null || client == null) {
            return comment;
        }
        // A missing uuid is replaced so the created comment can still be found in
        // attachmentsByName.
        if (StringUtils.isEmpty(commentUuid)) {
            commentUuid = java.util.UUID.randomUUID().toString();
        }

        UserInfo.Builder userBuilder = UserInfo.newBuilder();

        Comment.Builder cbuilder = Comment.newBuilder();
        cbuilder.setClientUuid(commentUuid);
        cbuilder.setCreator(userBuilder.build());
        if (!StringUtils.isEmpty(file)) {
            cbuilder.setResourceName(file);
        }

        if (!StringUtils.isEmpty(text)) {
            cbuilder.setText(text);
        }

        // Rich text is always marked as BBCode.
        if (!StringUtils.isEmpty(richText)) {
            cbuilder.setRichText(richText);
            cbuilder.setRichTextFormat(TextFormat.TEXT_FORMAT_BBCODE);
        }

        // The page sequence is set only when it is positive; otherwise the comment is not tied to
        // a page.
        if (pageNumber > 0) {
            cbuilder.setPageSequence(pageNumber);
        }

        cbuilder.setCreatedTime(System.currentTimeMillis());

        BoardInfo.Builder binfoBuilder = BoardInfo.newBuilder();
        binfoBuilder.setId(boardId);
        binfoBuilder.addComments(cbuilder.build());

        int result = -1;
        // Comments with text use the text endpoint; all others use the plain comment endpoint.
        if (!StringUtils.isEmpty(text)) {
            result = client.getFeedManager().createComment(binfoBuilder.build(), isSyncing());
        } else {
            result = client.getFeedManager().uploadComment(binfoBuilder.build(), isSyncing());
        }
        if (result == 10000) {
            comment = attachmentsByName.get(commentUuid);
            if (comment == null) {
                LOG.error("offlineCreateBoardComment, comment not created.");
            }
        } else {
            LOG.error("offlineCreateBoardComment failed, result=" + result);
        }

        return comment;
    }

    /**
     * Looks the comment up again by id and display name before deleting it. The listener is
     * notified and the local entry removed whatever the delete call returned.
     */
    public void removePage(CommentResource comment) {
        if (comment == null) {
            return;
        }
        CommentResource c = findComment(comment.getCommentId(),
                comment.getDisplayName());
        if (c != null) {
            deleteOfflineComment(c);

            if (listener != null)
                listener.onCommentDeleted(c);

            attachmentsByName.remove(c.getDisplayName());
        }
    }

    /**
     * Sends a deletion marked by both sequence and client uuid and returns the service result.
     * Returns 400 without a board or app.
     */
    public int deleteOfflineComment(CommentResource comment) {
        int result = 400;

        if (boardId == null || client == null) {
            return result;
        }

        String commentUuid = comment.getDisplayName();

        Comment.Builder cbuilder = Comment.newBuilder();
        cbuilder.setSequence(comment.getCommentId());
        cbuilder.setClientUuid(commentUuid);
        cbuilder.setDeleted(true);

        BoardInfo.Builder builder = BoardInfo.newBuilder();
        builder.setId(boardId);
        builder.addComments(cbuilder.build());

        result = client.getFeedManager().deleteComment(builder.build());
        if (result == 10000) {
            CommentResource removed = attachmentsByName.get(commentUuid);
            if (removed != null) {
                LOG.error("offlineDeleteComment, comment not created.");
            }

        } else {
            LOG.error("offlineDeleteComment failed, result=" + result);
        }

        return result;
    }

    /**
     * Returns the uuid or text that identifies the item's target on the loaded board. Returns null
     * when the board is not loaded, the entry is neither a FeedItem nor a ObjectFeed, the type is
     * not handled, or no match is found.
     */
    public String getItemTitle(Object entry)
    {
        if (this.board == null || this.board.getBoard() == null) {
            return null;
        }

        FeedItem feedItem = null;
        if (entry instanceof FeedItem)
            feedItem = (FeedItem) entry;
        else if (entry instanceof ObjectFeed) {
            feedItem = new FeedItem(client);
            feedItem.setProvider(this);
            feedItem.setEntry((ObjectFeed) entry);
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
                ObjectFeed entry2 = feedItem.getEntry();
                BoardTodo todo = null;
                if (entry2 != null && entry2.hasBoard() && entry2.getBoard().getTodosCount() > 0) {
                    todo = entry2.getBoard().getTodos(0);
                    if (!entry2.getTodoLocal()) {
                        title = todo.getClientUuid();
                    } else {
                        BoardTodo matched = OfflineMerger.findBySequenceOrScan(
                                this.board.getBoard().getTodosList(),
                                todo.getSequence());
                        title = matched == null ? null : matched.getClientUuid();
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
                        if (findByName(this.board.getBoard().getCommentsList(), uuid) != null)
                            title = uuid;
                    } else {
                        Comment commentInfo = findById(
                                this.board.getBoard().getCommentsList(), sequence);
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
                            if (OfflineMerger.findByClientUuid(this.board.getBoard()
                                    .getPagesList(), uuid) != null)
                                title = uuid;
                        } else {
                            BoardPage attachment = OfflineMerger.findBySequenceOrScan(this.board.getBoard()
                                    .getPagesList(), sequence);
                            if (attachment != null)
                                title = attachment.getPageUid();
                        }

                    }
                } else {
                    long sequence;
                    // Zero file sequence: look the file up by uuid instead of by sequence.
                    if ((sequence = fileInfo.getSequence()) == 0L) {
                        FileInfo resource = findResourceByName(this.board.getBoard()
                                .getFilesList(), fileInfo.getUuid());
                        if (resource != null)
                            title = resource.getUuid();
                    } else {
                        FileInfo resource = findResourceById(this.board.getBoard()
                                .getFilesList(), sequence);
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
        else if (entry instanceof ObjectFeed) {
            feedItem = new FeedItem(client);
            feedItem.setProvider(this);
            feedItem.setEntry((ObjectFeed) entry);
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
        else if (entry instanceof ObjectFeed) {
            feedItem = new FeedItem(client);
            feedItem.setProvider(this);
            feedItem.setEntry((ObjectFeed) entry);
        }
        if (feedItem == null)
            return progress;

        if (feedItem.getFeedType() == FeedType.FEED_PAGES_CREATE && feedItem.getCurrentResource() != null) {
            FileInfo info = feedItem.getCurrentResource();
            BoardResourceStatus status = feedItem.getResourceStatus();
            if (status == BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED || status == BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTING) {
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

        if (this.board == null || this.board.getBoard() == null) {
            return null;
        }
        FeedItem feedItem = null;
        if (entry instanceof FeedItem)
            feedItem = (FeedItem) entry;
        else if (entry instanceof ObjectFeed) {
            feedItem = new FeedItem(client);
            feedItem.setProvider(this);
            feedItem.setEntry((ObjectFeed) entry);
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
                    BelrazoMessages.Comment commentInfo = findByName(this.board.getBoard()
                            .getCommentsList(), uuid);
                    text = commentInfo == null ? null : commentInfo.getText();

                }
            } else {
                BelrazoMessages.Comment commentInfo = findById(this.board.getBoard().getCommentsList(),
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
        if (this.board == null || this.board.getBoard() == null) {
            return null;
        }
        FeedItem feedItem = null;
        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        userInfoBuilder.setUserId(client.getUserSession().getUserId());

        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
        boardBuilder.setId(this.board.getBoard().getBoardId());

        String uuid = UUID.randomUUID().toString();
        Comment.Builder commentBuilder = Comment.newBuilder();
        commentBuilder.setUuid(uuid);
        commentBuilder.setText(title);
        boardBuilder.addComments(commentBuilder.build());

        ObjectFeed.Builder entryBuilder = ObjectFeed.newBuilder();
        entryBuilder.setBoard(boardBuilder.build());
        entryBuilder.setUser(userInfoBuilder.build());
        // One clock reading is used for the created, updated and timestamp fields, so all three
        // are equal.
        long currentTime = System.currentTimeMillis();
        entryBuilder.setCreatedTime(currentTime);
        entryBuilder.setUpdatedTime(currentTime);
        entryBuilder.setTimestamp(currentTime);
        entryBuilder.setType(BelrazoMessages.FeedType.FEED_BOARD_COMMENT);

        feedItem = new FeedItem(client);
        feedItem.setProvider(this);
        feedItem.setEntry(entryBuilder.build());
        annotationsByUuid.put(uuid, feedItem);
        if (listener != null)
            listener.onFeedCreated(feedItem);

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
            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(feedItem.getBoardName());
            for (PageItem item : pageItems) {
                BelrazoMessages.BoardPage.Builder pageBuilder = BelrazoMessages.BoardPage
                        .newBuilder();
                pageBuilder.setSequence(item.getPageNumber());
                pageBuilder.setPageUid(item.getPageUid());
                boardBuilder.addPages(pageBuilder.build());
            }

            ret = client.getFeedManager().createBoardViewToken(boardBuilder.build(), this, feedItem);
        }

        return ret;
    }

    @Override
    public int addEntry(com.belrazo.binder.board.BoardPage boardResource) {
        int ret = 0;
        // A null resource returns 406. A resource with no file returns 0 and sends nothing.
        if (boardResource == null) {
            ret = 406;

        } else {
            BelrazoMessages.FileInfo fileInfo = boardResource.getResource();
            if (fileInfo != null) {
                long sequence = 0l;
                // A zero file sequence cannot be resolved offline, so the call is refused with
                // 500.
                if ((sequence = fileInfo.getSequence()) == 0l) {
                    LOG.error("public view url not supported in offline mode");
                    ret = 500;
                } else {

                    BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
                    boardInfoBuilder.setId(this.boardId);

                    FileInfo.Builder fbuilder = FileInfo.newBuilder();
                    fbuilder.setSequence(sequence);
                    boardInfoBuilder.addFiles(fbuilder.build());

                    // The "type" and "tag" entries travel with the request, so the response
                    // handling can recognise it and get back the original resource.
                    HashMap<String, Object> table = new HashMap<String, Object>();
                    table.put("type", "CBoardResource");
                    table.put("tag", boardResource);

                    ret = client.getFeedManager().createBoardViewToken(boardInfoBuilder.build(), this, table);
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
        if (this.board == null || this.board.getBoard() == null)
            return false;

        BoardState self = getCurrentItem();
        return (self != null) ? self.isCurrentUserFlagged() : false;
    }

    @Override
    public int setEnabled(boolean isEnabled) {
        int ret = 0;

        // The online check comes first: when offline, this code is returned even if the board is
        // not loaded.
        if (client.getUserState() != UserState.USER_STATE_ONLINE) {
            ret = 10103;
        } else if (this.board == null || this.board.getBoard() == null) {
            ret = 400;
        } else {
            // isFound: the user belongs to the board through a team; otherwise sequence is the user's own member entry
            boolean isFound = false;
            long sequence = -1;
            if (this.board.getBoard().getMembersCount() > 0) {
                for (BoardMember member : this.board.getBoard().getMembersList()) {
                    if (member.getIsDeleted()) {
                        continue;
                    }
                    if (member.getUser().getUserId().equals(client.getUserSession().getUserId())) {
                        sequence = member.getSequence();
                        break;
                    } else if (member.hasGroup()) {
                        // find whether the member is a team member
                        String groupId = member.getGroup().getGroupId();
                        if (member.getGroup().getType() == GroupType.GROUP_TYPE_TEAM) {
                            // A team counts only if it is known to the local group directory;
                            // other teams are passed over.
                            if (client.getContactManager().findGroup(groupId) != null) {
                                isFound = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (isFound) {
                // update the user board.
                sequence = OfflineRequestQueue.getPageTimestamp(this.boardId);
                // Zero means the offline queue has no user-board entry for this board, so there is
                // nothing to address the setting to.
                if (sequence == 0) {
                    LOG.error("setPushNotificationOff failed, no sequence of user board found");
                    ret = 500;
                } else {
                    UserInfo.Builder userInfoBuilder2 = BelrazoMessages.UserInfo
                            .newBuilder();
                    BelrazoMessages.UserBoard.Builder userBoardBuilder = BelrazoMessages.UserBoard
                            .newBuilder();
                    userBoardBuilder.setBoardSequence(sequence);
                    userBoardBuilder.setEnabled(isEnabled);
                    userInfoBuilder2.addUserBoard(userBoardBuilder.build());

                    ret = client.getFeedManager().updateUserBoard(userInfoBuilder2.build(), this,
                            "BOARD");

                }

            } else if (sequence == -1) {
                LOG.error("setPushNotificationOff failed, no sequence of boarduser found");
                ret = 500;

            } else {
                BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
                boardBuilder.setId(this.board.getBoard().getBoardId());

                BoardMember.Builder memberBuilder = BoardMember.newBuilder();
                memberBuilder.setSequence(sequence);
                memberBuilder.setFlagged(isEnabled);
                boardBuilder.addMembers(memberBuilder.build());

                ret = client.getFeedManager().updateBoard(boardBuilder.build(), this,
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
        if (boardId == null || client == null) {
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
                BelrazoMessages.FileInfo.Builder fileInfoBuilder = BelrazoMessages.FileInfo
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

                BelrazoMessages.BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
                boardInfoBuilder.setId(this.boardId);
                boardInfoBuilder.addFiles(fileInfoBuilder.build());

                // The file is recorded in the offline store before the upload is submitted.
                client.getHeartbeatManager().cacheServerId(filePath, boardId);
                ret = client.getFeedManager().uploadResource(boardInfoBuilder.build(), isSyncing());
            }

        }

        return ret;
    }

    @Override
    public void setPaused(boolean isPaused) {
        client.getHeartbeatManager().setFlag(isPaused, boardId);
    }

    @Override
    public boolean isSyncing() {
        return client.getHeartbeatManager().isFlagged(boardId);
    }

    @Override
    public void markFeedRead(FeedItem feedItem) {
        if (listener != null)
            listener.onFeedUpdated(feedItem);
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
            listener.onFeedDeleted(feedItem);
        synchronized (annotationsByUuid) {
            annotationsByUuid.remove(Long.valueOf(feedItem.getTotalSize()));
        }
    }

    public void notifyItemCreated(String key, String name, CommentResource comment) {
        if (listener != null)
            listener.onCommentResult(key, name, comment);
    }

    public void notifyItemFailed(int code, String key, CommentResource comment) {
        if (listener != null)
            listener.onCommentFailed(code, key, comment);
    }

    public void notifyUploadResult(String name, String uuid, String filePath, FeedItem feedItem) {
        if (listener != null) {
            listener.onFeedResult(name, uuid, filePath, feedItem);
        }
    }

    public void notifyItemError(int code, String key, FeedItem feedItem) {
        if (listener != null)
            listener.onFeedSaveFailed(code, key, feedItem);
    }

    /**
     * Finds the member who posted the feed item: by user id, then by email,
     * then among the contacts of the offline queue.
     *
     * @return the member, or null if none matches
     */
    @Override
    public Member getMember(FeedItem feedItem) {
        Member member = null;
        if (feedItem == null || feedItem.getEntry() == null
                || !feedItem.getEntry().hasUser())
            return null;

        if (this.board == null || this.board.getBoard() == null)
            return null;

        String uuid = feedItem.getEntry().getUser().getUserId();
        if (uuid == null)
            uuid = "";

        int index = this.board.getBoard().getMembersCount() - 1;
        // find by uuid
        while (!uuid.equals("") && index >= 0) {
            BoardMember info = this.board.getBoard().getMembers(index);
            String memberUuid = info.getUser().getUserId();
            if (memberUuid == null)
                memberUuid = "";

            if (!memberUuid.equals("") && info.getUser().getUserId()
                    .equals(uuid)) {
                member = new Member(client);
                member.bind(this, feedItem);
                member.setMember(info, this.board.getBoard().getBoardId());
                return member;
            }
            index--;
        }

        // find by email
        String email = feedItem.getEntry().getUser().getEmail();
        if (email == null)
            email = "";

        index = this.board.getBoard().getMembersCount() - 1;
        while (!email.equals("") && index >= 0) {
            BoardMember info = this.board.getBoard().getMembers(index);
            String memberEmail = info.getUser().getEmail();
            if (memberEmail == null)
                memberEmail = "";

            if (!memberEmail.equals("") && info.getUser().getEmail()
                    .equals(email)) {
                member = new Member(client);
                member.bind(this, feedItem);
                member.setMember(info, this.board.getBoard().getBoardId());
                return member;
            }
            index--;
        }

        // find from offline cache
        OfflineRequestQueue queue = client.getUserSession().getUserInfo();
        if (queue == null || queue.getUser() == null)
            return null;

        Contact contact = null;
        for (Contact item : queue.getUser().getContactsList()) {
            if (item.getIsDeleted() || item.getUser() == null
                    || StringUtils.isEmpty(item.getUser().getUserId()))
                continue;
            if (item.getUser().getUserId().equals(uuid)) {
                contact = item;
                break;
            }
        }

        if (contact != null) {
            UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
            userInfoBuilder.mergeFrom(contact.getUser());
            member = new Member(client);
            member.bind(this, feedItem);
            // A contact-based member is bound from a copy of the contact's user info instead of a
            // board member record.
            member.setUser(userInfoBuilder.build(), this.board.getBoard().getBoardId());
            return member;
        }

        return null;
    }

    @Override
    public void notifyProgress(FeedItem feedItem, long totalSize, long bytesWritten) {
        if (listener != null)
            listener.onFeedTransferProgress(feedItem, totalSize, bytesWritten);
    }

    /**
     * Progress of a page resource of a feed; the feed has already stored it on the page.
     */
    @Override
    public void notifyResourceProgress(com.belrazo.binder.board.BoardPage page, long progress, long total) {
        if (listener != null)
            listener.onBoardPageProgress(page, progress, total);
    }

    /**
     * A page resource of a feed failed to load; the feed has already cleared its loading state.
     */
    @Override
    public void notifyResourceError(com.belrazo.binder.board.BoardPage page) {
        if (listener != null)
            listener.onBoardPageError(page);
    }

    /**
     * A page or comment of the feed failed to load: the feed is shown again as updated.
     */
    @Override
    public void notifyError(FeedItem feed) {
        markFeedRead(feed);
    }

    /**
     * The feed's own call for setFeedEnabled.
     */
    @Override
    public void setRead(FeedItem feed, boolean read) {
        setFeedEnabled(feed, read);
    }

    /**
     * Id of the board the feeds belong to.
     */
    @Override
    public String getBoardName() {
        return boardId;
    }

    /**
     * find Parent Comment of current Feeditem
     */
    @Override
    public CommentResource getFirstComment(FeedItem feedItem) {
        CommentResource parentComment = null;
        if (feedItem == null || feedItem.getEntry() == null
                || !feedItem.getEntry().hasBoard()
                || feedItem.getEntry().getBoard().getPagesCount() == 0)
            return null;

        if (this.board == null || this.board.getBoard() == null)
            return null;

        ObjectFeed message = feedItem.getEntry();
        if (feedItem.getFeedType() == FeedType.FEED_PAGES_COMMENT) {
            BoardPage pageInfo = message.getBoard().getPages(0);
            if (pageInfo.getCommentsCount() != 0) {
                Comment commentInfo = pageInfo.getComments(0);
                long sequence;
                // A zero page sequence means both the page and its comment are matched by uid.
                // Otherwise both are matched by sequence, and the page sequence is passed on to
                // the comment.
                if ((sequence = pageInfo.getSequence()) == 0L) {
                    String pageUid = pageInfo.getPageUid();

                    BoardPage attachment = OfflineMerger.findByClientUuid(this.board
                            .getBoard().getPagesList(), pageUid);
                    if (attachment != null) {
                        Comment commentInfo2 = findByName(
                                attachment.getCommentsList(), commentInfo.getUuid());
                        if (commentInfo2 != null) {
                            parentComment = new CommentResource(client);
                            parentComment.bind(this, this);
                            // 0L stands in for the page sequence here, because the page was
                            // located by uid only.
                            parentComment.bindComment(commentInfo2, this.getLabel(), 0L);
                        }
                    }
                } else {
                    BoardPage attachment = OfflineMerger.findBySequenceOrScan(this.board.getBoard()
                            .getPagesList(), sequence);
                    if (attachment != null) {
                        Comment commentInfo2 = findById(
                                attachment.getCommentsList(),
                                commentInfo.getSequence());
                        if (commentInfo2 != null) {
                            parentComment = new CommentResource(client);
                            parentComment.bind(this, this);
                            parentComment.bindComment(commentInfo2, this.getLabel(),
                                    sequence);
                        }

                    }
                }

            }

        }

        return parentComment;
    }

    @Override
    public BoardInfo getBoardInfo(FeedItem feedItem) {
        return this.board == null ? null : this.board.getBoard();
    }

    public void notifyRatio(FeedItem item, double ratio) {
        if (listener != null) {
            listener.onFeedProgress(item, ratio);
        }
    }

    public void notifyItemCompleted(FeedItem feedItem) {
        if (listener != null)
            listener.onFeedLoaded(feedItem);
    }

    /**
     * The first page's loading state is reset and its offline entry removed before the listener is
     * told.
     */
    public void deleteItem(FeedItem feedItem) {
        PageItem item = feedItem.getFirstResourceItem();
        if (item != null) {
            item.resetLoading();
            client.getHeartbeatManager().removeServerMapping(item.getPageUid());
        }
        if (listener != null)
            listener.onFeedDeleted(feedItem);

    }

    /**
     * A null target board returns 500 without uploading.
     */
    @Override
    public int sendPageRequest(String filePath, BoardState toBoard,
                        Object mimeType, String uuid, PageNode node) {
        return toBoard == null ? 500 : uploadFile(filePath,
                toBoard.getBoardUid(),
                this, mimeType, uuid, node);
    }

    @Override
    public int sendBoardRequest(String filePath, BoardState toBoard, Object mimeType, String uuid) {
        return uploadFileToBoard(filePath, toBoard.getBoardUid(), this, mimeType, uuid);
    }

    // uploads a file to the given board as a new file of it, keyed by the upload's uuid (its client uuid)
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

            BelrazoMessages.FileInfo.Builder fileInfoBuilder = BelrazoMessages.FileInfo
                    .newBuilder();
            fileInfoBuilder.setName(itemName);
            fileInfoBuilder.setPath(filePath);
            // An empty uuid is replaced by a random one, so every upload has a uuid.
            if (StringUtils.isEmpty(uuid)) {
                fileInfoBuilder.setUuid(UUID.randomUUID().toString());
            } else {
                fileInfoBuilder.setUuid(uuid);
            }
            fileInfoBuilder.setClientUuid(fileInfoBuilder.getUuid());
            fileInfoBuilder.setTimestamp(System.currentTimeMillis());

            BelrazoMessages.BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);
            boardInfoBuilder.addFiles(fileInfoBuilder.build());

            ret = client.getFeedManager().uploadResource(boardInfoBuilder.build(), isSyncing());
        }

        return ret;
    }

    @Override
    public FileInfo getPendingFile(FeedItem feed) {
        FileInfo resource;
        if (board != null && board.getBoard() != null) {
            resource = feed.getFileInfo();
            // A resource with an empty path counts as absent, and the page's own resource is used
            // instead.
            if (resource == null || resource != null && StringUtils.isEmpty(resource.getPath())) {
                PageItem page = feed.getPage();
                if (page == null) {
                    resource = null;
                } else if (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_IMAGE) {
                    if (!page.getPage().hasBackgroundId()) {
                        resource = null;
                    } else if (page.getPage().getBackgroundId() == 0L) {
                        resource = null;
                    } else {
                        resource = findResourceById(page.getPage().getResourcesList(),
                                page.getPage().getBackgroundId());
                    }
                } else if (!page.hasOriginalImage()) {
                    resource = null;
                } else if (page.getOriginalImageId() == 0L) {
                    resource = null;
                } else {
                    resource = findResourceById(board.getBoard().getResourceList(),
                            page.getOriginalImageId());
                }
            }
        } else {
            resource = null;
        }
        return resource;
    }

    /**
     * Sends a single-resource update, marked deleted, to the feed's source board. Returns 500 when
     * the feed lacks a board id or a resource with a nonzero sequence.
     */
    public int copyFeedResource(FeedItem feed) {
        int result = 500;
        if (boardId != null && client != null) {
            if (hasQueuedRequests()) {
                result = 10002;
            } else {
                String sourceBoardId = feed.getBoardName();
                if (sourceBoardId != null && (sourceBoardId == null || !StringUtils.isEmpty(sourceBoardId))) {
                    FileInfo resource = feed.getFileInfo();
                    if (resource != null && (sourceBoardId == null || resource.getSequence() != 0L)) {
                        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
                        boardBuilder.setId(sourceBoardId);
                        FileInfo.Builder resourceBuilder = FileInfo.newBuilder();
                        resourceBuilder.setSequence(resource.getSequence());
                        resourceBuilder.setIsDeleted(true);
                        boardBuilder.addResource(resourceBuilder.build());
                        result = client.getFeedManager().deleteResource(boardBuilder.build(), isSyncing());
                    } else {
                        LOG.error("no resource found in source feed");
                    }
                } else {
                    LOG.error("no board id found in source feed");
                }
            }
        } else {
            result = 400;
        }
        return result;
    }

    @Override
    public FileInfo findBinder(long sequence) {
        return null;
    }

    @Override
    public FileInfo findMeet(long resourceSequence, long pageSequence) {
        FileInfo resource = null;
        if (resourceSequence != 0L && pageSequence != 0L) {
            // Deleted pages come back null here, so their resources are never found.
            PageItem page = getHandleById(pageSequence);
            if (page != null && page.getPage() != null) {
                resource = OfflineMerger.findBySequenceOrScan(page.getPage().getResourcesList(), resourceSequence);
            }
        }
        return resource;
    }

    @Override
    public PageGroupItem findMeetItem(long sequence) {
        if (board != null && board.getBoard() != null) {
            // Returns the first non-deleted entry with this sequence. An entry whose reference
            // fails to parse is skipped and the scan continues.
            for (BoardEntry entry : board.getBoard().getEntriesList()) {
                if (!entry.getDeleted() && sequence == entry.getSequence()) {
                    PageRef pageRef = PageNode.parsePageRef(entry.getReference());
                    if (pageRef != null) {
                        return getPageGroupById(pageRef.getSequence());
                    }
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public List<PageGroupItem> fetchRecordsByIds(List<Long> sequences) {
        List<PageGroupItem> records;
        if (board != null && board.getBoard() != null) {
            records = new ArrayList<>();
            // The set gives constant-time membership and merges duplicate ids. Results follow
            // board entry order, not input order, and unresolved records are dropped.
            Set<Long> sequenceSet = new HashSet<>();
            for (Long sequence : sequences) {
                sequenceSet.add(sequence);
            }
            for (BoardEntry entry : board.getBoard().getEntriesList()) {
                if (!entry.getDeleted() && sequenceSet.contains(entry.getSequence())) {
                    PageRef pageRef = PageNode.parsePageRef(entry.getReference());
                    if (pageRef != null) {
                        PageGroupItem record = getPageGroupById(pageRef.getSequence());
                        if (record != null) {
                            records.add(record);
                        }
                    }
                }
            }
        } else {
            records = null;
        }
        return records;
    }

    @Override
    public PageItem resolveHandle(Object key) {
        PageItem page = null;
        if (key != null) {
            // Only Long and String keys resolve, so an Integer key returns null. Unlike
            // getHandleById, deleted pages are not filtered here.
            if (key instanceof Long) {
                page = getPageById(((Long) key).longValue());
            } else if (key instanceof String) {
                page = getHandleByName((String) key);
            }
        }
        return page;
    }

    @Override
    public PageGroupItem findRecord(Object key) {
        PageGroupItem record = null;
        if (key != null) {
            if (key instanceof Long) {
                record = getPageGroupById(((Long) key).longValue());
            } else if (key instanceof String) {
                record = getRecordByName((String) key);
            }
        }
        return record;
    }

    @Override
    public PageItem findPageItem(long sequence, String clientUuid) {
        PageItem page = null;
        if (board != null && board.getBoard() != null) {
            // A sequence of 0 means the page has none, so it is looked up by client UUID instead.
            // Each call builds a new PageItem.
            if (sequence == 0L) {
                BoardPage pageData = OfflineMerger.findByClientUuid(board.getBoard().getPagesList(), clientUuid);
                if (pageData != null) {
                    page = new PageItem(client);
                    page.setLoader(this);
                    page.setPage(pageData, getLabel());
                }
            } else {
                BoardPage pageData = OfflineMerger.findBySequence(board.getBoard().getPagesList(), sequence);
                if (pageData != null) {
                    page = new PageItem(client);
                    page.setLoader(this);
                    page.setPage(pageData, getLabel());
                }
            }
        }
        return page;
    }

    @Override
    public CommentResource findComment(long sequence, String clientUuid) {
        CommentResource comment = null;
        if (board != null && board.getBoard() != null) {
            // Same rule as pages: a sequence of 0 falls back to lookup by client UUID.
            if (sequence == 0L) {
                Comment commentData = OfflineMerger.findByClientUuid(board.getBoard().getCommentsList(), clientUuid);
                if (commentData != null) {
                    comment = new CommentResource(client);
                    comment.bind(this, this);
                    comment.bindComment(commentData, getLabel(), 0L);
                }
            } else {
                Comment commentData = OfflineMerger.findBySequence(board.getBoard().getCommentsList(), sequence);
                if (commentData != null) {
                    comment = new CommentResource(client);
                    comment.bind(this, this);
                    comment.bindComment(commentData, getLabel(), 0L);
                }
            }
        }
        return comment;
    }

    @Override
    public BelrazoMessages.SessionEntry findSession(long sequence) {
        // The board's own record of the session; null without a board or a match.
        if (board == null || board.getBoard() == null)
            return null;
        for (BelrazoMessages.SessionEntry entry : board.getBoard().getSessionsList()) {
            if (entry.getSequence() == sequence)
                return entry;
        }
        return null;
    }

    @Override
    public FileInfo findFile(long sequence) {
        FileInfo resource;
        if (board != null && board.getBoard() != null) {
            // the binder's files, which its updates merge (as isFeedItemVisible reads them)
            resource = findResourceById(board.getBoard().getFilesList(), sequence);
            if (resource == null) {
                resource = null;
            }
        } else {
            resource = null;
        }
        return resource;
    }

    @Override
    public int getResourceCount(FeedItem feed) {
        int count = 0;
        // Counts only for the listed feed types, and only when the feed's own board carries pages.
        // Only the first page is resolved.
        if (feed != null && feed.getEntry() != null && feed.getEntry().hasBoard()
                && feed.getEntry().getBoard().getPagesCount() != 0 && board != null && board.getBoard() != null
                && (feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_COMMENT
                || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE
                || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_ANNOTATION
                || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_UPDATE
                || feed.getFeedType() == BinderTypes.FeedType.FEED_EMAIL_RECEIVE)) {
            BoardPage feedPage = feed.getEntry().getBoard().getPages(0);
            long sequence = feedPage.getSequence();
            if (sequence == 0L) {
                String clientUuid = feedPage.getClientUuid();
                BoardPage pageData = OfflineMerger.findByClientUuid(board.getBoard().getPagesList(), clientUuid);
                if (pageData != null) {
                    PageItem page = new PageItem(client);
                    page.setLoader(this);
                    page.setPage(pageData, boardId);
                    count = page.getPageCount();
                }
            } else {
                BoardPage pageData = OfflineMerger.findBySequence(board.getBoard().getPagesList(), sequence);
                if (pageData != null) {
                    PageItem page = new PageItem(client);
                    page.setLoader(this);
                    page.setPage(pageData, boardId);
                    count = page.getPageCount();
                }
            }
        }
        return count;
    }

    @Override
    public PageItem getHandleById(long sequence) {
        PageItem page = getPageById(sequence);
        return page != null && page.isDeleted() ? null : page;
    }

    @Override
    public PageGroupItem getRecordById(long sequence) {
        PageGroupItem record = getPageGroupById(sequence);
        return record != null && record.isDeleted() ? null : record;
    }

    @Override
    public PageGroupItem getPageGroupItem(long sequence) {
        PageGroupItem record = null;
        if (sequence != 0L) {
            // A linear scan. A sequence of 0 returns null without scanning. A record matches on
            // either its group's or its page's linked sequence. If several match, map iteration
            // order decides which is returned.
            Iterator<PageGroupItem> iterator = pageGroupsById.values().iterator();
            while (iterator.hasNext()) {
                record = iterator.next();
                if (record.getPageGroup() != null && record.getPageGroup().hasLinkedSequence()
                        && record.getPageGroup().getLinkedSequence() == sequence
                        || record.getPage() != null && record.getPage().hasLinkedSequence()
                        && record.getPage().getLinkedSequence() == sequence) {
                    return record;
                }
            }
            record = null;
            return record;
        }
        return record;
    }

    @Override
    public SequenceItem findBoardById(long sequence) {
        // Sequences of 0 or below never match.
        return board != null && board.getBoard() != null && sequence > 0L
                ? OfflineMerger.findBySequence(board.getBoard().getSequenceItemsList(), sequence) : null;
    }

    @Override
    public String getStorageDir() {
        // The base path of the client's local file store.
        return client == null || client.getCacheStore() == null ? null : client.getCacheStore().getBasePath();
    }

    @Override
    public BelrazoMessages.BoardPage getPageInfo(long pageId) {
        // Same lookup as findBoardById, over the pages of the queued board.
        return board != null && board.getBoard() != null && pageId > 0L
                ? OfflineMerger.findBySequence(board.getBoard().getPagesList(), pageId) : null;
    }

    @Override
    public BoardObject findEntityByKey(String key) {
        if (!StringUtils.isEmpty(key)) {
            // A linear scan returning the first entity whose reference key equals the key. An
            // empty key returns null.
            Iterator<BoardObject> iterator = entitiesById.values().iterator();
            BoardObject entity;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                entity = iterator.next();
            } while (!entity.hasReference() || !entity.getReferenceKey().equals(key));
            return entity;
        }
        return null;
    }

    /**
     * Does nothing without a listener.
     */
    public void forwardPageEvent(String first, String second, String third, FeedItem feed) {
        if (listener != null) {
            listener.onPageEvent(first, second, third, feed);
        }
    }

    @Override
    public void onRequestAcked(OfflineRequest request, long uploaded, long total) {
        if (request.hasObject()) {
            BoardInfo boardInfo = request.getObject().getBoard();
            // Only single-page requests report progress. The per-page listener in commentsByKey is
            // reached only when the account listener is also set.
            if (boardInfo != null && boardInfo.getPagesCount() == 1) {
                PageItem page = getHandleByName(boardInfo.getPages(0).getClientUuid());
                if (page != null && listener != null) {
                    listener.onPageItemUploadProgress(page, uploaded, total);
                    BasePage pageListener = commentsByKey.get(page.getClientUuid());
                    if (pageListener != null) {
                        pageListener.onUploadProgress(page, uploaded, total);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestRolledBack(OfflineRequest request, long uploaded, long total) {
        if (request.hasObject()) {
            BoardInfo boardInfo = request.getObject().getBoard();
            if (boardInfo != null) {
                if (boardInfo.getResourcesCount() == 1) {
                    String clientUuid = boardInfo.getResources(0).getClientUuid();
                    if (!StringUtils.isEmpty(clientUuid)) {
                        FeedItem feed = annotationsByUuid.get(clientUuid);
                        if (feed != null) {
                            // -1 / -1 marks the end of the transfer
                            if (uploaded == -1L && total == -1L) {
                                notifyItemCompleted(feed);
                            } else {
                                // Reports a percentage from 0 to 100. For example, 512 of 2048
                                // bytes gives 25.0. This is float division, so a total of 0 yields
                                // Infinity or NaN instead of throwing.
                                notifyRatio(feed, uploaded * 100.0F / total);
                            }
                        }
                    }
                } else if (boardInfo.getTodosCount() == 1) {
                    String todoKey = boardInfo.getTodos(0).getClientUuid();
                    if (StringUtils.isNotEmpty(todoKey) && boardInfo.getTodos(0).getSelectionsCount() == 1) {
                        BaseTodoManager todoManager = feedObservers.get(todoKey);
                        UserSelection selection = boardInfo.getTodos(0).getSelections(0);
                        if (todoManager != null && selection != null) {
                            if (uploaded == -1L && total == -1L) {
                                todoManager.notifyReferenceDeleted(selection.getId());
                            } else {
                                // Unlike the resource branch above, this passes a fraction from 0
                                // to 1. For example, 512 of 2048 gives 0.25. A total of 0 gives
                                // Infinity or NaN.
                                float progress = uploaded * 1.0F / total;
                                todoManager.onReferenceProgress(selection.getId(), progress);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestResult(OfflineRequest request, Response response) {
        // Assumes the upload request carries at least one page, because getPages(0) throws on an
        // empty list.
        if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE) {
            PageItem page = getHandleByName(request.getObject().getBoard().getPages(0).getClientUuid());
            if (page != null && listener != null) {
                listener.onPageUploaded(page);
            }
        } else if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_COMMENT) {
            if (request.hasObject() && request.getObject().hasBoard()
                    && request.getObject().getBoard().getCommentsCount() == 1 && listener != null) {
                // The comment is built from the response, not the request, so the response must
                // carry at least one comment.
                Comment commentData = response.getObject().getBoard().getComments(0);
                CommentResource comment = new CommentResource(client);
                comment.bindComment(commentData, boardId, 0L);
                listener.onCommentUploaded(comment);
            }
        } else if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_RESOURCE && request.hasObject()
                && request.getObject().hasBoard() && request.getObject().getBoard().getResourcesCount() == 1) {
            FileInfo resource = request.getObject().getBoard().getResource(0);
            String clientUuid = resource.getClientUuid();
            HashMap<String, Object> tags = new HashMap<>();
            tags.put("tag", resource);
            // Keyed by the resource's client UUID. A second upload with the same UUID replaces the
            // earlier entry.
            pendingConversionTags.put(clientUuid, tags);
            if (request.getObject().getBoard().getTodosCount() == 1) {
                String todoKey = request.getObject().getBoard().getTodos(0).getClientUuid();
                if (StringUtils.isNotEmpty(todoKey) && request.getObject().getBoard().getTodos(0).getSelectionsCount() == 1) {
                    BaseTodoManager todoManager = feedObservers.get(todoKey);
                    UserSelection selection = request.getObject().getBoard().getTodos(0).getSelections(0);
                    if (todoManager != null && selection != null) {
                        todoManager.onUploadSubmitted(selection.getSequence());
                    }
                }
            }
            // The board cover is refreshed only when some param names the resource type and has
            // the value "cover". The first match ends the scan.
            if (request.getParamsCount() > 0) {
                Iterator<RequestItem> iterator = request.getParamsList().iterator();
                boolean isCover;
                while (true) {
                    if (!iterator.hasNext()) {
                        isCover = false;
                        break;
                    }
                    RequestItem param = iterator.next();
                    if (param.getName().name().equals(RequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE.name())
                            && param.getStringValue().equals("cover")) {
                        isCover = true;
                        break;
                    }
                }
                if (isCover) {
                    client.getHeartbeatManager().refreshCover(boardId);
                }
                // This return and falling through both end the method, so code added after this
                // block is skipped only when params exist.
                return;
            }
        }
    }

    @Override
    public void setFeedEnabled(FeedItem feed, boolean isCopy) {
        // Copy events skip the type switch but still notify the listener and clear pending
        // tracking below.
        if (isCopy) {
            copyFeedResource(feed);
        } else {
            BinderTypes.FeedType feedType = feed.getFeedType();
            if (feedType != null) {
                switch (feedType) {
                    case FEED_BOARD_COMMENT:
                        {
                            CommentResource comment = feed.getComment();
                            if (comment != null) {
                                deleteOfflineComment(comment);
                            }
                            break;
                        }
                    case FEED_PAGES_CREATE_WITH_ANNOTATION:
                    case FEED_PAGES_ANNOTATION:
                    case FEED_PAGES_UPDATE:
                    case FEED_PAGES_COMMENT:
                    case FEED_PAGES_CREATE:
                        {
                            List<PageItem> pages = feed.getPages();
                            if (pages != null) {
                                // The set collapses records shared by several pages, so
                                // countRecords sees each record once. Its order follows the
                                // HashSet, not the page order.
                                Set<PageGroupItem> records = new HashSet<>();
                                for (PageItem page : pages) {
                                    PageGroupItem record = findRecordByHandle(page);
                                    if (record != null) {
                                        records.add(record);
                                    }
                                }
                                if (records.size() > 0) {
                                    List<PageGroupItem> recordList = new ArrayList<>();
                                    for (PageGroupItem record : records) {
                                        recordList.add(record);
                                    }
                                    countRecords(recordList);
                                }
                            }
                            break;
                        }
                    case FEED_EMAIL_RECEIVE:
                        {
                            List<PageItem> pages = feed.getPages();
                            if (pages != null) {
                                addHandles(pages);
                            }
                            CommentResource comment = feed.getComment();
                            if (comment != null) {
                                deleteOfflineComment(comment);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // The listener runs before the feed is dropped from pending tracking.
        if (listener != null) {
            listener.onFeedSaved(feed);
        }
        // The title key takes priority. The feed sequence is used only when the key is empty and
        // the sequence is positive, so a feed with neither stays in both maps.
        synchronized (annotationsByUuid) {
            String key = getItemTitle((Object) feed);
            if (!StringUtils.isEmpty(key)) {
                annotationsByUuid.remove(key);
            } else if (feed.getSequenceNumber() > 0L) {
                annotationsById.remove(Long.valueOf(feed.getSequenceNumber()));
            }
        }
    }

    public List<CommentResource> getSortedComments() {
        List<CommentResource> comments = new ArrayList<>();
        for (CommentResource comment : attachmentsByName.values()) {
            if (comment != null) {
                comments.add(comment);
            }
        }
        // Sorts a fresh copy, so the map is not reordered.
        Collections.sort(comments, new AdTimeComparator(this));
        return comments;
    }

    @Override
    public int addMixed(List<PageItem> pages, List<PageGroupItem> records, BoardState target, PageItem anchor,
            boolean keepSource) {
        int result;
        if (boardId != null && client != null) {
            if (hasQueuedRequests()) {
                result = 10002;
            } else {
                String pageGroup;
                String afterSequence;
                // With an anchor, the copy goes after the page preceding it, in the anchor's
                // group. An index of 0 or below sends a null afterSequence.
                if (anchor != null && anchor.getPage() != null) {
                    pageGroup = anchor.getPage().getPageGroup();
                    int index = indexOfPage(anchor.getClientUuid());
                    afterSequence = index > 0 ? String.valueOf(getPageNumber(index - 1)) : null;
                } else {
                    // Without an anchor, the position comes from roundUpToHundred and no page
                    // group is set.
                    afterSequence = roundUpToHundred();
                    pageGroup = null;
                }
                BoardInfo.Builder sourceBuilder = BoardInfo.newBuilder();
                sourceBuilder.setId(boardId);
                BoardInfo.Builder targetBuilder = BoardInfo.newBuilder();
                targetBuilder.setId(target.getBoardUid());
                // Both lists must be non-null, because size() is called on them directly.
                if (pages.size() > 0) {
                    for (PageItem page : pages) {
                        // Page groups are not copied as pages. Groups are sent through the records
                        // list as page references.
                        if (page.isPageGroup() && page instanceof PageGroupItem) {
                            continue;
                        }
                        BoardPage.Builder pageBuilder = BoardPage.newBuilder();
                        pageBuilder.setSequence(getPageSequence(page.getPageUid()));
                        targetBuilder.addPages(pageBuilder.build());
                    }
                }
                if (records.size() > 0) {
                    for (PageGroupItem record : records) {
                        PageRef.Builder refBuilder = PageRef.newBuilder();
                        refBuilder.setClientUuid(record.getPageGroupKey());
                        refBuilder.setSequence(record.getPageGroupSequence());
                        targetBuilder.addPageReferences(refBuilder.build());
                    }
                }
                UserBoard.Builder userBoardBuilder = UserBoard.newBuilder();
                userBoardBuilder.setBoard(targetBuilder.build());
                UserInfo.Builder userBuilder = UserInfo.newBuilder();
                userBuilder.addBoards(userBoardBuilder.build());
                result = client.getFeedManager().copyPages(userBuilder.build(), sourceBuilder.build(), keepSource,
                        afterSequence, pageGroup, this, "COPYPAGE");
            }
        } else {
            result = 400;
        }
        return result;
    }

    @Override
    public int addHandles(List<PageItem> pages) {
        int result = 400;
        // A null or empty list, or a missing board id or client, returns 400 without sending
        // anything.
        if (pages != null && pages.size() != 0 && boardId != null && client != null) {
            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(boardId);
            List<RequestItem> params = new ArrayList<>();
            boolean updateCover = false;
            for (PageItem page : pages) {
                // Each group goes out as its own updatePageGroup request at once, before the
                // batched page update. Groups with an empty UUID are skipped.
                if (page.isPageGroup()) {
                    BoardInfo.Builder groupBoardBuilder = BoardInfo.newBuilder();
                    groupBoardBuilder.setId(boardId);
                    String groupUuid = ((PageGroupItem) page).getGroupUuid();
                    if (!StringUtils.isEmpty(groupUuid)) {
                        PageRef.Builder refBuilder = PageRef.newBuilder();
                        refBuilder.setClientUuid(groupUuid);
                        refBuilder.setDeleted(true);
                        groupBoardBuilder.addPageReferences(refBuilder.build());
                        // A cover update is requested only when a removed group is the board's
                        // first page.
                        if (isFirstPage(page)) {
                            updateCover = true;
                        }
                        client.getFeedManager().updatePageGroup(groupBoardBuilder.build());
                    }
                    continue;
                }
                BoardPage.Builder pageBuilder = BoardPage.newBuilder();
                pageBuilder.setSequence(page.getSequence());
                pageBuilder.setClientUuid(page.getClientUuid());
                pageBuilder.setIsDeleted(true);
                boardBuilder.addPages(pageBuilder.build());
            }
            // Push notifications are turned off for requests sent while syncing.
            if (isSyncing()) {
                RequestItem.Builder paramBuilder = RequestItem.newBuilder();
                paramBuilder.setType(RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                params.add(paramBuilder.build());
            }
            if (updateCover) {
                RequestItem.Builder paramBuilder = RequestItem.newBuilder();
                paramBuilder.setType(RequestParamType.BOARD_REQUEST_UPDATE_COVER);
                params.add(paramBuilder.build());
            }
            // This is sent even when every entry was a group, so the page list may be empty.
            result = client.getFeedManager().updatePage(boardBuilder.build(), params);
        }
        return result;
    }

    @Override
    public int addNodeTo(FeedItem feed, PageNode node, BoardState target) {
        int result = 500;
        if (boardId != null && client != null && feed != null && target != null) {
            if (hasQueuedRequests()) {
                result = 10002;
            } else {
                String sourceBoardId = feed.getBoardName();
                if (StringUtils.isEmpty(sourceBoardId)) {
                    LOG.error("no board id found in source feed!");
                } else {
                    FileInfo resource = feed.getFileInfo();
                    // The source resource must have a nonzero sequence. Otherwise nothing is sent
                    // and 500 is returned.
                    if (resource != null && (resource == null || resource.getSequence() != 0L)) {
                        UserInfo.Builder userBuilder = UserInfo.newBuilder();
                        // The copy is requested on behalf of the current session user.
                        userBuilder.setId(client.getUserSession().getUserId());
                        BoardInfo.Builder sourceBuilder = BoardInfo.newBuilder();
                        sourceBuilder.setId(sourceBoardId);
                        FileInfo.Builder resourceBuilder = FileInfo.newBuilder();
                        resourceBuilder.setSequence(resource.getSequence());
                        sourceBuilder.addResource(resourceBuilder.build());
                        UserBoard.Builder userBoardBuilder = UserBoard.newBuilder();
                        userBoardBuilder.setBoard(sourceBuilder.build());
                        userBuilder.addBoards(userBoardBuilder.build());
                        BoardInfo.Builder targetBuilder = BoardInfo.newBuilder();
                        targetBuilder.setId(target.getBoardUid());
                        if (node != null) {
                            BoardPageGroup.Builder groupBuilder = BoardPageGroup.newBuilder();
                            // The sequence is set only when positive, while the name is always
                            // set.
                            if (node.getSequence() > 0L) {
                                groupBuilder.setSequence(node.getSequence());
                            }
                            groupBuilder.setName(node.getName());
                            targetBuilder.addPageGroups(buildParentChain(node, groupBuilder).build());
                        }
                        result = client.getFeedManager().copyResources(targetBuilder.build(), userBuilder.build(),
                                this, "COPYRESOURCE");
                    } else {
                        LOG.error("no resource found in source feed");
                    }
                }
            }
        } else {
            result = 400;
        }
        return result;
    }

    /**
     * Copies a resource of this binder into another binder.
     * 
     * @param page resource to be copied.
     * @param existingBoard target binder
     */
    @Override
    public int moveEntry(com.belrazo.binder.board.BoardPage page, BoardState existingBoard) {

        // Returns 400 when the session has no board or client, and 500 when the page is missing or
        // has id 0.
        if (boardId == null || client == null) {
            return 400;
        }

        if (page == null || page.getSequence() == 0) {
            LOG.error("no resource found in source feed");
            return 500;
        }

        // The source resource is given by sequence inside the current user's board. The target
        // only needs its id.
        UserInfo.Builder uiBuilder = UserInfo.newBuilder();
        uiBuilder.setId(client.getUserSession().getUserId());

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);

        FileInfo.Builder fiBuilder = FileInfo.newBuilder();
        fiBuilder.setSequence(page.getSequence());

        biBuilder.addResource(fiBuilder.build());

        UserBoard.Builder ubBuilder = UserBoard.newBuilder();
        ubBuilder.setBoard(biBuilder.build());

        uiBuilder.addBoards(ubBuilder.build());

        BoardInfo targetBoardInfo = null;
        BoardInfo.Builder biBuilder2 = BoardInfo.newBuilder();

        biBuilder2.setId(existingBoard.getBoardUid());

        targetBoardInfo = biBuilder2.build();

        // The tag string is handed back with the response to this object.
        return client.getFeedManager().copyResources(
            targetBoardInfo, uiBuilder.build(), this, "COPYRESOURCE");
    }

    /**
     * Deletes a file or page from a binder.
     * 
     * @param feedItem Feed for the file or page.
     */
    public int deleteFeed(FeedItem feedItem) {

        // The field boardId must be set even though the request below uses the feed's own board
        // id.
        if ((boardId == null) || (client == null) || (feedItem == null)) {
            return 400;
        }

        // This local shadows the field, so the delete targets the board named in the feed.
        String boardId = feedItem.getBoardName();
        if (StringUtils.isEmpty(boardId)) {
            LOG.error("no board id found in source feed!");
            return 500;
        }

        FileInfo resource = feedItem.getFileInfo();
        // Sequence 0 means the resource has no server identity, so there is nothing to delete.
        if (resource == null || resource.getSequence() == 0) {
            LOG.error("no resource found in source feed");
            return 500;
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);

        FileInfo.Builder fiBuilder = FileInfo.newBuilder();
        fiBuilder.setSequence(resource.getSequence());
        fiBuilder.setIsDeleted(true);

        biBuilder.addResource(fiBuilder.build());

        return client.getFeedManager().deleteResource(biBuilder.build(), isSyncing());
    }

    @Override
    public boolean isDirty() {
        // Dirty means the server copy is incomplete or the offline layer has local changes not yet
        // sent.
        if (this.board != null) {
            BoardInfo boardInfo = this.board.getBoard();
            if(boardInfo != null &&
                (boardInfo.getIncomplete() || 
                 this.board.hasPending())) {
                return true;
            }
        }        
        return false;
    }

    /*
     * Clears the conversation flag of the current binder.
     */
    @Override
    public int getStatus() {

        // Stays 400 when there is no board or it is not a conversation; otherwise it is the update
        // request's result.
        int returnStatus = 400;
        BoardState existingBoard = getBoardState();
        if (existingBoard != null) {
            if (existingBoard.isConversation()) {
                BoardInfo.Builder biBuilder = 
                    BoardInfo.newBuilder();
                biBuilder.setId(existingBoard.getBoardUid());
                biBuilder.setIsConversation(false);
                BoardInfo binderInfo = biBuilder.build();
                returnStatus = client.getFeedManager().updateBoard(binderInfo, this, "SET_ISCONVERSATION");
            }
        }
        return returnStatus;
    }

    @Override
    public String getDisplayName() {
        String name = null;

        // Takes the first user entry of the board. Returns null when there are no users.
        if(this.board != null &&
            this.board.getBoard().getUsersList() != null &&
            this.board.getBoard().getUsersCount() > 0) {
            name = this.board.getBoard().getUsers(0).getUser().getName();
        }
        return name;
    }

    @Override
    public long getCreatedTime() {
        long retVal = 0;
        if(client != null && 
            this.board != null &&
            this.board.getBoard() != null) {    
            BoardInfo boardInfo = this.board.getBoard();        
            // 0 when there is no client, no board state or no user entry.
            if(boardInfo.getUsersCount() > 0) {
                retVal = boardInfo.getUsers(0).getUser().getCreatedTime();
            }
        }
        return retVal;
    }

    @Override
    public long getUpdatedTime() {
        long retVal = 0;
        if(client != null && 
            this.board != null &&
            this.board.getBoard() != null) {    
            BoardInfo boardInfo = this.board.getBoard();        
            if(boardInfo.getUsersCount() > 0) {
                retVal = boardInfo.getUsers(0).getUser().getUpdatedTime();
            }
        }
        return retVal;
    }

    @Override
    public int renameHandle(PageItem handle, String name) {

        // Stays 400 for an empty name or a null handle.
        int retVal = 400;

        if (!StringUtils.isEmpty(name) && (handle != null)) {
            BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);
            // Page groups are renamed through a handle carrying the group's sequence and uuid.
            // Everything else is renamed as a page.
            if (handle.isPageGroup() && handle instanceof PageGroupItem) {
                PageGroupItem page = (PageGroupItem)handle;

                HandleRef.Builder handleBuilder = HandleRef.newBuilder();
                handleBuilder.setSequence(page.getPageGroupSequence());
                handleBuilder.setClientUuid(page.getGroupUuid());
                handleBuilder.setName(name);

                boardInfoBuilder.addHandle(handleBuilder.build());

                retVal = client.getFeedManager().updatePageGroup(boardInfoBuilder.build());

            } else {
                BoardPage.Builder pageBuilder = BoardPage.newBuilder();
                pageBuilder.setName(name);
                pageBuilder.setSequence(handle.getSequence());
                pageBuilder.setClientUuid(handle.getClientUuid());

                boardInfoBuilder.addPages(pageBuilder.build());

                retVal = client.getFeedManager().updatePage(boardInfoBuilder.build());
            }
        }

        return retVal;
    }

    /**
     * Returns the last member of the current user met before a team member
     * whose team is known locally; without such a member, that team member.
     */
    @Override
    public Member getSummary() {

        Member bSummaryAnything = null;
        Member bs = null;

        if(client != null) {
            Iterator<Long> iter = boardsById.keySet().iterator();
            while (true) {
                if (!iter.hasNext()) {
                    bs = null;
                    // A member of a team group with an empty group id is skipped before the
                    // current-user check, so it can never become the fallback result.
                    break;
                }
                Long boardId = iter.next();
                bs = boardsById.get(boardId);
                // Scans in the map's iteration order, which is unspecified, so "last" and "first"
                // here depend on that order. Reaching a team member whose group the local store
                // knows stops the scan with that member in bs; running out of members leaves bs
                // null.
                if (bs.isGroup() && (bs.getGroupType() != null) && (bs.getGroupType() ==
                        BinderTypes.GroupType.GROUP_TYPE_TEAM)) {
                    String teamId = bs.getGroupId();
                    if (StringUtils.isEmpty(teamId)) {
                        continue;
                    }
                    if (client.getContactManager().findGroup(teamId) != null) {
                        break;
                    }
                }
                if ((bs.getUserId() != null) &&
                        bs.getUserId().equals(client.getUserSession().getUserId())) {
                    bSummaryAnything = bs;
                }
            }

            return bSummaryAnything == null ? bs : bSummaryAnything;
        }

        return null;
    }

    /**
     * Saves the board state to the local store.
     */
    @Override
    public void setReady(boolean dirty) {
        // client must be set, since it is used without a check.
        client.getWebsocketManager().saveObjectChanges(dirty, this.board);
    }

    @Override
    public int addFile(String fileName, String description, long id, BoardState existingBoard) {

        if (existingBoard != null) {
            return createCommentEntry(fileName, description, id, existingBoard.getBoardUid());
        } else {
            return 500;
        }
    }

    public int createCommentEntry(String fileName, String description, long id, String bid) {
        String guid = java.util.UUID.randomUUID().toString();
        UserInfo.Builder uiBuilder = UserInfo.newBuilder();
        uiBuilder.setId(client.getUserSession().getUserId());
        Comment.Builder cmntBuilder = Comment.newBuilder();
        cmntBuilder.setClientUuid(guid);
        cmntBuilder.setCreator(uiBuilder.build());

        if (!StringUtils.isEmpty(fileName)) {
            cmntBuilder.setText(fileName);
        }

        if (!StringUtils.isEmpty(description)) {
            cmntBuilder.setDescription(description);
        }

        // A reference id is attached only when positive. 0 or a negative value means none.
        if (id > 0) {
            cmntBuilder.setReferenceId(id);
        }

        cmntBuilder.setCreatedTime(System.currentTimeMillis());

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(bid);

        biBuilder.addComments(cmntBuilder.build());

        // The request variant depends on whether a description was set.
        if (!StringUtils.isEmpty(description)) {
            return client.getFeedManager().createComment(biBuilder.build(), isSyncing());
        } else {
            return client.getFeedManager().createComment(biBuilder.build(), isSyncing());
        }
    }

    @Override
    public Member getFirstMentionMember(FeedItem item) {

        Member retVal = null;
        if (item == null ||
            item.getEntry() == null ||
            this.board == null) {

            return retVal;
        }

        BoardInfo board = item.getEntry().getBoard();

        // The member sequence comes from the feed's first member, and is resolved against the
        // local board's member list. Each call builds a new Member.
        if (board == null || board.getMembersCount() <= 0) {
            return retVal;
        }

        long sequenceNo = board.getMembers(0).getSequence();
        BoardMember bm = OfflineMerger.findBySequence(
            this.board.getBoard().getMembersList(), sequenceNo);
        if(bm != null) {
            retVal = new Member(client);
            retVal.bind(this, item);
            retVal.setMember(bm, this.board.getBoard().getId());
        }
        return retVal;

    }

    @Override
    public Member findMentionMember(FeedItem item, long sequenceNo) {

        Member retVal = null;
        if (item == null ||
                item.getEntry() == null ||
                this.board == null ||
                sequenceNo <= 0) {

            return retVal;
        }

        BoardInfo board = item.getEntry().getBoard();

        // The feed still needs at least one member even though sequenceNo is passed in. A
        // sequenceNo of 0 or below returns null.
        if (board == null || board.getMembersCount() <= 0) {
            return retVal;
        }

        BoardMember bm = OfflineMerger.findBySequence(
                this.board.getBoard().getMembersList(), sequenceNo);
        if(bm != null) {
            retVal = new Member(client);
            retVal.bind(this, item);
            retVal.setMember(bm, this.board.getBoard().getId());
        }
        return retVal;

    }

    @Override
    public BoardItem findTodoItem(long sequenceNo, String uuid) {

        BoardItem retVal = null;

        if (this.board == null ||
            this.board.getBoard() == null) {

            return retVal;
        }

        if (sequenceNo == 0) {
            BoardTodo todo = OfflineMerger.findByClientUuid(
                this.board.getBoard().getTodosList(), uuid);
            if(todo != null) {
                // Before we decide to allocate a new BoardItem consult the cache:
                retVal = attachmentsByKey.get( uuid );
                // A cached BoardItem is reused so that callers share one instance per uuid. A
                // freshly built one is not added to the cache here.
                if (retVal == null) {
                    retVal = new BoardItem(client);
                    retVal.setSources(this, this, boardId);
                    retVal.setItem(todo);
                }
            }
        } else {
            BoardTodo todo = OfflineMerger.findBySequenceOrScan(
                    this.board.getBoard().getTodosList(), sequenceNo);
            if(todo != null && !StringUtils.isEmpty(todo.getClientUuid())) {
                // Before we decide to allocate a new BoardItem consult the cache:
                String key = todo.getClientUuid();
                retVal = attachmentsByKey.get( key );
                if (retVal == null) {
                    retVal = new BoardItem(client);
                    retVal.setSources(this, this, boardId);
                    retVal.setItem(todo);
                }
            }
        }

        return retVal;
    }

    @Override
    public CommentResource getFirstTodoComment(FeedItem feedItem) {

        if (feedItem == null ||
            feedItem.getEntry() == null ||
            !feedItem.getEntry().hasBoard() ||
            feedItem.getEntry().getBoard().getTodosCount() == 0) {

            return null;
        }

        if (this.board == null || this.board.getBoard() == null) {
            return null;
        }

        if (feedItem.getType() == BinderTypes.FeedType.FEED_TODO_COMMENT) {

            BoardTodo todo = feedItem.getEntry().getBoard().getTodos(0);

            if (todo.getCommentsCount() == 0) {
                return null;
            }

            Comment comment = todo.getComments(0);

            long todoSequenceNo = todo.getSequence();
            BoardTodo parentTodo = null;

            if (todoSequenceNo == 0) {
                String uuid = todo.getClientUuid();
                parentTodo = OfflineMerger.findByClientUuid(this.board.getBoard().getTodosList(),
                    uuid);
                if (parentTodo != null) {
                    Comment subcomment = findByName(parentTodo.getCommentsList(), comment.getClientUuid());
                    if (subcomment != null) {
                        CommentResource cr = new CommentResource(client);
                        cr.bind(this, this);                        
                        cr.bindComment(subcomment, getLabel(), 0);
                        return cr;
                    }
                }
            } else {
                parentTodo = OfflineMerger.findBySequenceOrScan(
                    this.board.getBoard().getTodosList(), todoSequenceNo);
                if (parentTodo != null) {
                    Comment subcomment = findById(parentTodo.getCommentsList(), comment.getSequence());
                    if (subcomment != null) {
                        CommentResource cr = new CommentResource(client);
                        cr.bind(this, this);                        
                        cr.bindComment(subcomment, getLabel(), todoSequenceNo);
                        return cr;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the board id.
     */
    @Override
    public String getRevision() {
        return this.boardId;
    }

    @Override
    public BoardState getBoardState() {
        return BinderModel.getInstance().getBoard(this.boardId);
    }

    
    public String getBoardPath() {
        
        String boardPath = "";

        if(this.board != null &&
           this.board.getBoard() != null) {
            if(this.board.getBoard().getUsersCount() > 0) {
                String path = this.board.getBoard().getUsers(0).getUser().getPath();
                if(path != null && path.length() > 0) {
                    // With path "abc" the result is serverUrl + "/abc". It stays "" when the board
                    // has no user entry or an empty path.
                    boardPath = com.belrazo.binder.ServerConfig.serverUrl + "/" + path;
                }
            }
        }
        
        return boardPath;
    }

    @Override
    public List<BoardItem> getBinders() {
        List<BoardItem> result = new ArrayList<BoardItem>();
        // The order follows rankedRecords, which stays locked while it is read. Records with no
        // cached item, and deleted or pending items, are left out.
        synchronized (this.todos){
            for (RankedRecord rankedRecord : this.todos ) {
                String uuid = rankedRecord.getName();
                BoardItem p = attachmentsByKey.get(uuid);
                if (p != null && !p.isDeleted() && !p.isPending()) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    @Override
    public List<BoardItem> getPendingBinders() {
        List<BoardItem> result = new ArrayList<BoardItem>();
        // Pending items come back in the map's iteration order.
        for (BoardItem boardItem : attachmentsByKey.values()) {
            if (boardItem != null &&
                    !boardItem.isDeleted() &&
                    boardItem.isPending()) {
                result.add(boardItem);
            }
        }
        return result;
    }

    @Override
    public BoardItem getBinderByName(String title) {
        return createOfflineBoardTodo( title, null );
    }

    public BoardItem createOfflineBoardTodo(String title, String filename) {
        BoardItem newBoardItem = null;

        if (client == null || StringUtils.isEmpty(title)) {
            return newBoardItem;
        }

        com.belrazo.proto.BelrazoMessages.BoardTodo.Builder todoBuilder =
            BoardTodo.newBuilder();

        String uuid = java.util.UUID.randomUUID().toString();

        todoBuilder.setClientUuid(uuid);
        todoBuilder.setName(title);

        long timestamp = System.currentTimeMillis();
        todoBuilder.setCreatedTime(timestamp);
        todoBuilder.setUpdatedTime(timestamp);

        if (!StringUtils.isEmpty(filename)) {
            todoBuilder.setNote(filename);
        }

        // Assign the member picked by getSummary(), if any:
        Member sponsor = getSummary();
        if (sponsor != null) {
            todoBuilder.setAssignee(sponsor.getUser());
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);

        biBuilder.addTodos(todoBuilder.build());

        int result = client.getFeedManager().createTodo(biBuilder.build());
        // A non-null result relies on the offline request having already put the new item into
        // attachmentsByKey under this uuid. Otherwise null is returned even on success.
        if (result == 10000) {
            newBoardItem = attachmentsByKey.get( uuid );
            if (newBoardItem == null) {
                LOG.error("offlineCreateBoardTodo, todo not created.");
            }
        } else {
            LOG.error("offlineCreateBoardTodo failed, result=" + result);
        }

        return newBoardItem;
    }

    @Override
    public int addBinder(BoardItem boardItem) {

        if (client == null || boardItem == null) {
            return 0x196;
        }

        // The method returns 0x1F4 whatever the request result; the result only decides what gets
        // logged.
        int returnStatus = 0x1F4;

        String guid = boardItem.getClientUuid();

        BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
        if (boardItem.getSequence() > 0) {
            todoBuilder.setSequence(boardItem.getSequence());
        }
        todoBuilder.setClientUuid(guid);
        todoBuilder.setIsDeleted(true);

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);

        biBuilder.addTodos(todoBuilder.build());

        int result = client.getFeedManager().deleteTodo(biBuilder.build());
        // 10000 is the success code of the offline request. An item still cached under the uuid
        // after success means the local removal did not happen.
        if(result == 10000) {
            BoardItem newItem = attachmentsByKey.get(guid);
            if(newItem != null) {
                LOG.error("offlineDeleteBoardTodo, todo not deleted.");
            }
        } else {
            LOG.error("offlineDeleteBoardTodo failed, result=" + result);
        }

        return returnStatus;
    }

    @Override
    public BaseTodoManager fetchTask(BoardItem boardItem,
            TodoListener observer) {
        BaseTodoManager now = null;
        if (client == null ||
            boardItem == null) {
            return now;
        }
        String key = boardItem.getClientUuid();
        if (key == null) {
            return now;
        }

        // At most one manager per client uuid: any running one is stopped and dropped before a new
        // one is started. If the item is not cached, null is returned with the old manager already
        // stopped.
        now = feedObservers.get(key);

        if (now != null) {
            now.clear();
            this.feedObservers.remove(key);
        }

        BoardItem p = attachmentsByKey.get(key);

        if (p == null) {
            return null;
        }

        now = new TodoManager(client);

        // The list may be null when no feed items are cached for this uuid.
        List<FeedItem> list = annotationListsByUuid.get(key);

        now.init( observer, this, this, this.boardId, list );

        now.setEnabled(p.getTodo(), true);

        feedObservers.put(key, now);

        return now;
    }

    @Override
    public void closeBinder(BoardItem boardItem) {
        if (client == null ||
            boardItem == null) {
            return;
        }
        String key = boardItem.getClientUuid();
        if (key == null) {
            return;
        }

        // Stops before removing, so a manager is never left running without an entry in the map.
        BaseTodoManager now = feedObservers.get(key);

        if (now != null) {
            now.clear();
            this.feedObservers.remove(key);
        }
    }

    @Override
    public int setBinderFlag(BoardItem boardItem, boolean flagged) {
        if (client == null ||
                boardItem == null) {
            return 406;
        }
        String key = boardItem.getClientUuid();

        BoardTodo.Builder btBuilder = BoardTodo.newBuilder();
        btBuilder.setClientUuid(key);

        if (boardItem.getSequence() > 0) {
            btBuilder.setSequence(boardItem.getSequence());
        }

        btBuilder.setFlagged(flagged);
        if (flagged) {
            // Place the item before the first ranked one.
            synchronized (this.todos){
                if (this.todos.size() > 0) {
                    RankedRecord record = this.todos.get(0);
                    BoardItem item = attachmentsByKey.get(record.getName());
                    // The new order is 100 below the first ranked item's order, sent as a string:
                    // an order of 250 gives "150.0". With no ranked records, no order is sent.
                    float position = item.getOrder() - 100;
                    btBuilder.setRank(String.valueOf(position));
                }
            }
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);
        biBuilder.addTodos(btBuilder.build());

        int result = client.getFeedManager().updateTodo(biBuilder.build());
        return result;
    }

    @Override
    public int setBinderActive(BoardItem boardItem, boolean active) {
        if (client == null ||
                boardItem == null) {
            return 406;
        }
        String key = boardItem.getClientUuid();

        BoardTodo.Builder btBuilder = BoardTodo.newBuilder();
        btBuilder.setClientUuid(key);

        if (boardItem.getSequence() > 0) {
            btBuilder.setSequence(boardItem.getSequence());
        }

        btBuilder.setIsCompleted(active);

        // Deactivating a flagged item also moves it ahead of the first ranked item, using the same
        // order rule as setBinderFlag.
        boolean sendSecondMessage = false;
        if (!active && boardItem.isFlagged()) {
            synchronized (this.todos){
                if (this.todos.size() > 0) {
                    RankedRecord record = this.todos.get(0);
                    BoardItem item = attachmentsByKey.get(record.getName());
                    float position = item.getOrder() - 100;
                    btBuilder.setRank(String.valueOf(position));
                    sendSecondMessage = true;
                }
            }
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);
        biBuilder.addTodos(btBuilder.build());

        BoardInfo bInfo = biBuilder.build();

        int result = client.getFeedManager().setTodoCompleted(bInfo);
        if (sendSecondMessage) {
            result = client.getFeedManager().updateTodo(bInfo);
        }
        return result;
    }

    @Override
    public BoardItem getBinderById(long sequenceNo) {
        BoardItem boardItem = null;
        Iterator<BoardItem> iter = attachmentsByKey.values().iterator();
        // Returns the first non-deleted match in map order. A sequenceNo of 0 matches any item
        // still without a server sequence.
        while (iter.hasNext()) {
            BoardItem anItem = iter.next();
            if (anItem != null &&
                    !anItem.isDeleted() &&
                        anItem.getSequence() == sequenceNo) {
                boardItem = anItem;
                break;
            }
        }
        return boardItem;
    }

    @Override
    public int moveBinder (BoardItem item, BoardState parent) {

        if (item == null || parent == null || client == null) {
            // 0x1F4 when the item, the parent or the client is missing.
            return 0x1F4;
        }

        int returnStatus =  0x1F4;

        BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();

        String guid = java.util.UUID.randomUUID().toString();
        todoBuilder.setClientUuid(guid);

        String title = item.getName();
        todoBuilder.setName(title);

        long time = System.currentTimeMillis();
        todoBuilder.setCreatedTime(time);
        todoBuilder.setUpdatedTime(time);

        String description = item.getNote();
        if (!StringUtils.isEmpty(description)) {
            todoBuilder.setNote(description);
        }

        Member sponsor = parent.getSponsor();
        if (sponsor != null) {
            todoBuilder.setAssignee(sponsor.getUser());
        }

        BoardInfo.Builder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(parent.getBoardUid());

        biBuilder.addTodos(todoBuilder.build());

        returnStatus = client.getFeedManager().createTodo(biBuilder.build(), this, "CREATEBOARDTODO");

        return returnStatus;
    }

	@Override
	public int linkBinder(BoardItem toBeMoved, BoardItem prev) {
		if (toBeMoved == null || StringUtils.isEmpty(toBeMoved.getId()) || toBeMoved.isLocalOnly()) {
			if (LOG.isErrorEnabled()) {
				LOG.error("invalid todo to be moved");
			}
			return 500;
		}
		if (prev != null && prev.getId().equals(toBeMoved.getId())) {
			if (LOG.isErrorEnabled()) {
				LOG.error("move todo before itself is invalid operation");
			}
			return 500;
		}
		RankedRecord end = null;
		int count = 0;
		// Take the size and the last record together under the lock, so that end always matches
		// count.
		synchronized (this.todos) {
			count = this.todos.size();
			if (count > 0) {
				end = this.todos.get(count - 1);
			}
		}
		if (count == 0 || end == null) {
			if (LOG.isErrorEnabled()) {
				LOG.error("no todos in this board.");
			}
			return 500;
		}
		String todoId = toBeMoved.getId();
		long todoObjId = toBeMoved.getObjectId();
		List<BoardTodo.Builder> items = new ArrayList<BoardTodo.Builder>();
		{
			BoardInfo.Builder builder = BoardInfo.newBuilder();
			builder.setId(boardId);
			float todoRank = 0;
			float lastTodoRank = end.getRank();
			if (prev == null) {
				// drop at the end, ranked value adds one hundred
				float value = lastTodoRank + 100;
				{
					BoardTodo.Builder todo = BoardTodo.newBuilder();
					if (todoObjId > 0) {
						todo.setSequence(todoObjId);
					}
					todo.setId(todoId);
					todo.setRank(String.valueOf(value));
					items.add(todo);
				}
			} else {
				// If prev is not in the ranked list, no case matches and items stays empty.
				int index = indexOfTodo(prev.getId());
				if (index == 0) {
					// drop at first, ranked value minuses one hundred
					todoRank = prev.getRank();
					float value = todoRank - 100;
					// Add it to the items.
					{
						BoardTodo.Builder todo = BoardTodo.newBuilder();
						if (todoObjId > 0) {
							todo.setSequence(todoObjId);
						}
						todo.setId(todoId);
						todo.setRank(String.valueOf(value));
						items.add(todo);
					}
				} else if (index > 0) {
					// recalculate the value for these todos.
					int previndex = index - 1;
					float preRankedValue = getTodoProgress(previndex);
					float baselineRankedValue = prev.getRank();
					todoRank = baselineRankedValue
							- ((baselineRankedValue - preRankedValue) / count);
					if (baselineRankedValue == 0
							|| todoRank >= baselineRankedValue) {
						// re-rank the todos from the drop position to the end
						synchronized (this.todos) {
							// The size is read again under the lock, because the list may have
							// changed since the snapshot taken at the start.
							count = this.todos.size();
							float baselineinc = todoRank;
							for (int i = index; i < count; i++) {
								RankedRecord r = this.todos.get(i);
								BoardTodo.Builder todo = BoardTodo.newBuilder();
								if (r.getId() > 0) {
									todo.setSequence(r.getId());
								}
								baselineinc = baselineinc + 100;
								todo.setId(r.getName());
								if (r.getName().equals(todoId)) { // The one we are moving.
									todo.setRank(String.valueOf(todoRank));
								} else {
									todo.setRank(String.valueOf(baselineinc));
								}
								// Add it to the items.
								items.add(todo);
							}
						}
					} else if (preRankedValue != 0 && !(todoRank <= preRankedValue)) {
						// the new rank fits between its neighbours
						BoardTodo.Builder todo = BoardTodo.newBuilder();
						if (todoObjId > 0) {
							todo.setSequence(todoObjId);
						}
						todo.setId(todoId);
						todo.setRank(String.valueOf(todoRank));
						items.add(todo);
					} else {
						// re-rank the todos from the drop position back to the first one
						float baselineinc = todoRank;
						for (int i = previndex; i >= 0; i--) {
							RankedRecord r = this.todos.get(i);
							BoardTodo.Builder todo = BoardTodo.newBuilder();
							if (r.getId() > 0) {
								todo.setSequence(r.getId());
							}
							baselineinc = baselineinc - 100;
							todo.setId(r.getName());
							if (r.getName().equals(todoId)) { // The one we are moving.
								todo.setRank(String.valueOf(todoRank));
							} else {
								todo.setRank(String.valueOf(baselineinc));
							}
							items.add(todo);
						}
					}
				}
			}

			for (BoardTodo.Builder todo : items) {
				builder.addTodos(todo.build());
			}
			/* post to server */
			int ret = client.getFeedManager().updateTodo(builder.build());
			return ret;
		}
	}

	@Override
	public int countBinderList(List<BoardItem> todos) {
		int ret = 500;
		// set in order
		if (todos == null || todos.size() == 0) {
			// An empty or null list returns 404 and sends nothing.
			return 404;
		}

		{
			/* adjust todo location */
			BoardInfo.Builder builder = BoardInfo.newBuilder();
			builder.setId(boardId);
			int count = todos.size();
			for (int i = 0; i < count; i++) {
				BoardItem todo = todos.get(i);
				if (todo.isLocalOnly() || todo.isReadOnly()) {
					continue;
				}
				float rank = i * 100 + 100;
				long todoObjId = todo.getObjectId();
				String todoId = todo.getId();
				BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
				if (todoObjId > 0) {
					todoBuilder.setSequence(todoObjId);
				}
				todoBuilder.setId(todoId);
				todoBuilder.setRank(String.valueOf(rank));
				builder.addTodos(todoBuilder.build());
			}
			ret = client.getFeedManager().updateTodo(builder.build());
		}
		return ret;
	}

	@Override
	public PageNode findPageNode(long fid) {
		// Folders are keyed by string here, so a lookup by numeric id has to scan every folder.
		for (PageNode f : foldersById.values()) {
			if (f.getId() == fid) {
				return f;
			}
		}
		return null;
	}

	@Override
	public String getDescription() {
		String ret = null;
		if (this.board == null || this.board.getBoard() == null) {
			return ret;
		}
		String orgName = this.board.getBoard().getOrganizationName();
		// An organization name wins. Otherwise the first owner found is used, with '@' replaced,
		// joined to the board id. For example, owner "a@b" on board "B1" gives "a_b_B1".
		if (StringUtils.isEmpty(orgName)) {
			String ownerName = null;
			for (Member m : boardsById.values()) {
				if (m.getAccessLevel() == BinderTypes.AccessLevel.BOARD_OWNER) {
					ownerName = m.getName();
					break;
				}
			}
			if (StringUtils.isNotEmpty(ownerName)) {
				ret = ownerName.replace("@", "_") + "_" + boardId;
			}
		} else {
			ret = orgName;
		}
		return ret;
	}

	@Override
	public String getOwnerName() {
		String description = getDescription();
		// Returns null whenever getDescription yields null or empty.
		return StringUtils.isEmpty(description) ? null : description + "@chat.example";
	}

	@Override
	public PageGroupItem removeEntry(com.belrazo.binder.board.BoardPage page) {
		// A sequence of 0 means the page has no server identity, so nothing can match it.
		if (page == null || page.getSequence() == 0) {
			return null;
		}
		long pageId = page.getSequence();
		String key = page.getGroupId();
		// The first group whose cover page, first page or id matches is returned. Map iteration
		// order decides which one wins if several match.
		for (PageGroupItem pg : pageGroupsById.values()) {
			if (pg.getPage() != null && pg.getPage().hasSequence() && pg.getPage().getSequence() == pageId) {
				return pg;
			} else if (pg.getFirstPage() != null && pg.getFirstPage().hasSequence() && pg.getFirstPage().getSequence() == pageId) {
				return pg;
			} else if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(pg.getGroupUuid()) && key.equals(pg.getGroupUuid())) {
				return pg;
			}
		}
		return null;
	}

	private int uploadFile(String fileName, String displayName, RequestListener l, Object param,
			String idKey, PageNode parent) {
		int ret = 500;
		if (StringUtils.isEmpty(displayName)) {
			return ret;
		}
		String fname = null;
		// A non-empty String param overrides the name taken from the file. Only without it must
		// the file exist and be non-empty.
		if (param instanceof String) {
			String s = (String) param;
			if (!StringUtils.isEmpty(s)) {
				fname = s;
			}
		}
		if (fname == null) {
			File f = new File(fileName);
			if (f == null || !f.isFile() || !f.exists() || f.length() == 0) {
				return 500; // invalid file to be uploaded
			}
			fname = f.getName();
		}
		StringBuffer folderPath = new StringBuffer();
		if (parent != null) {
			List<PageNode> folders = this.getParentFolders(parent);
			if (folders != null && folders.size() > 0) {
				// The list is walked from its last element, so that element comes first. Folders
				// not yet saved (id 0) are written by client uuid. For example, ancestors [B, A]
				// under parent P give "A,B,P".
				for (int i = folders.size() - 1; i >= 0; i--) {
					PageNode folder = folders.get(i);
					long fid = folder.getId();
					if (fid == 0) {
						folderPath.append(folder.getClientUuid());
					} else {
						folderPath.append(String.valueOf(fid));
					}
					folderPath.append(",");
				}
			}
			folderPath.append(String.valueOf(parent.getId()));
		}
		FileInfo.Builder file = FileInfo.newBuilder();
		file.setName(fname);
		file.setPath(fileName);
		String handle = null;
		// A given idKey becomes the client uuid and handle, so the caller can match the upload
		// later. Otherwise a random UUID is used.
		if (StringUtils.isEmpty(idKey)) {
			handle = UUID.randomUUID().toString();
			file.setClientUuid(handle);
		} else {
			file.setClientUuid(idKey);
			handle = idKey;
		}
		file.setCreatedTime(System.currentTimeMillis());
		BoardInfo.Builder builder = BoardInfo.newBuilder();
		builder.setId(displayName);
		builder.addFiles(file.build());
		addPageGroupRequest(builder, fname, fileName, handle, parent);
		ret = client.getFeedManager().uploadResource(builder.build(), folderPath.toString(), isSyncing());
		return ret;
	}

	@Override
	public int addHandlesWithOptions(List<PageItem> pages,
			PageNode target, BoardState toBoard, boolean private_access,
			boolean silent) {
		return movePages(pages, target, toBoard, null, true, private_access,
				silent,
				null);
	}

	@Override
	public PageNode findNode(String fid) {
		return foldersById.get(fid);
	}

	@Override
	public PageGroupItem findGroupItem(String groupKey) {
		return lookupPageGroup(groupKey);
	}

	// The group cached under this id, else the overlay group cached under this key.
	private PageGroupItem lookupPageGroup(String groupKey) {
		if (StringUtils.isEmpty(groupKey)) {
			return null;
		}
		PageGroupItem pg = pageGroupsById.get(groupKey);
		if (pg == null) {
			pg = pageGroupsByKey.get(groupKey);
		}
		return pg;
	}

	// Lookup by id first, then by group name when the id is empty or unknown.
	private boolean hasPageGroup(PageGroupItem pg) {
		if (pg == null) {
			return false;
		} else {
			String pgId = pg.getGroupUuid();
			String groupName = pg.getPageGroupName();
			PageGroupItem spg = null;
			if (StringUtils.isNotEmpty(pgId)) {
				spg = pageGroupsById.get(pgId);
			}
			if (spg == null && StringUtils.isNotEmpty(groupName)) {
				spg = pageGroupsByKey.get(groupName);
			}
			if (spg != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public String describeRecord(PageGroupItem record) {
		PageNode folder = record.getFolder();
		if (folder == null) {
			return "";
		} else {
			List<PageNode> ancestors = getParentFolders(folder);
			String folderPath;
			folderPath = folder.getName() + "/";
			// Each ancestor is prepended, so the last one ends outermost with a trailing slash.
			// Folder F with ancestors [B, A] gives "A/B/F/".
			for (PageNode f : ancestors) {
				folderPath = f.getName() + "/" + folderPath;
			}
			return folderPath;
		}
	}

	private int addPagesToGroup(List<PageItem> pages, PageGroupItem pg) {
		int ret = 10000;
		if (pg == null || pages == null || pages.size() == 0) {
			if (LOG.isErrorEnabled()) {
				LOG.error("CBoardPageGroup expected or pages is empty");
			}
			return 500;
		}
		// A target that is itself a page is merged with the given pages instead. This path returns
		// 10001, not 10000.
		if (pg.isGroupOverlay()) {
			List<PageItem> ps = new ArrayList<PageItem>();
			ps.addAll(pages);
			String groupKey = pg.getGroupUuid();
			if (StringUtils.isNotEmpty(groupKey)) {
				PageItem groupPage = pagesByUuid.get(groupKey);
				if (groupPage != null) {
					ps.add(groupPage);
					mergeHandle(ps, pg.getPageGroupName(), null, pg.getFolder());
					return 10001;
				} else {
					if (LOG.isErrorEnabled()) {
						LOG.error("to CBoardPage object expected");
					}
					return 500;
				}
			}
		}
		// add pages to boardpage group
		String orderKey = roundUpToHundred();
		String groupId = pg.getGroupUuid();
		// A group without an id is sent as the empty string.
		if (groupId == null) {
			groupId = "";
		}

		{
			BoardInfo.Builder bb = BoardInfo.newBuilder();
			bb.setId(boardId);
			// set multiple pages
			for (PageItem page : pages) {
				BelrazoMessages.BoardPage.Builder builder = BelrazoMessages.BoardPage.newBuilder();
				builder.setClientUuid(page.getClientUuid());
				if (page.getSequence() > 0) {
					builder.setSequence(page.getSequence());
				}
				builder.setPageGroupUuid(groupId);
				builder.setPageNumber(orderKey);
				orderKey = String.valueOf(Float.valueOf(orderKey).floatValue() + 100);
				bb.addPages(builder.build());
			}
			ret = client.getFeedManager().updatePage(bb.build());
			if (ret != 10000) {
				if (LOG.isErrorEnabled()) {
					LOG.error("add pages to pagegroup failed, groupId=" + groupId);
				}
			} else {
				ret = 10000;
			}
		}
		return ret;
	}

	@Override
	public int removeRecordsNamed(List<PageGroupItem> records, String newRecordName) {
		if (records == null || records.size() == 0 || StringUtils.isEmpty(newRecordName)) {
			if (LOG.isErrorEnabled()) {
				LOG.error("empty source files or destination file when merge files");
			}
			return 500;
		}
		List<PageItem> handles = new ArrayList<PageItem>();
		for (PageGroupItem pg : records) {
			List<PageItem> pages = listHandlesFor((PageItem) pg);
			if (pages != null) {
				handles.addAll(pages);
			}
		}
		// create new page group in same folder
		PageNode folder = records.get(0).getFolder();
		PageGroupItem pg = createPageGroup(newRecordName, folder);
		if (pg == null) {
			if (LOG.isErrorEnabled()) {
				LOG.error("failed to move board pages to group");
			}
			return 500;
		} else {
			// delete old groups first: they are named by their pages, which leave them for the new group
			int ret = deleteFiles(records, false);
			// add pages to this new page group
			if (ret != 10000 || addPagesToGroup(handles, pg) != 10000) {
				if (LOG.isErrorEnabled()) {
					LOG.error("failed to create new file when merge files");
				}
				return 500;
			} else {
				return ret;
			}
		}
	}

	/**
	 * create a new page group, inside the given folder when one is given.
	 */
	/**
	 * A group just sent, named by its client uuid: the server's copy comes later, with that uuid as
	 * its uuid, and the group as sent stands for it until then, so the pages added to it find it.
	 */
	private PageGroupItem sentGroup(BoardPageGroup.Builder sent, PageNode folder) {
		PageGroupItem group = new PageGroupItem(client);
		group.setLoader(this);
		group.setElement(sent.setUuid(sent.getClientUuid()).build(), folder, boardId);
		pageGroupsById.put(sent.getClientUuid(), group);
		return group;
	}

	private PageGroupItem createPageGroup(String groupName, PageNode folder) {
		PageGroupItem result = null;
		if (StringUtils.isEmpty(groupName)) {
			if (LOG.isErrorEnabled()) {
				LOG.error("empty name when create page group");
			}
			return result;
		}
		if (boardId == null || client == null) {
			return result;
		}
		String groupId = UUID.randomUUID().toString();
		BoardPageGroup.Builder h = BoardPageGroup.newBuilder();
		h.setName(groupName);
		h.setClientUuid(groupId);
		BoardInfo.Builder bb = BoardInfo.newBuilder();
		bb.setId(boardId);
		// add folder info to pageGroup object
		if (folder != null) {
			BoardPageGroup.Builder bpg = BoardPageGroup.newBuilder();
			bpg.setId(folder.getId());
			bpg.setClientUuid(folder.getClientUuid());
			bpg.addPageGroups(h.build());
			// The group is nested inside the folder chain, so the server places it in that folder.
			bb.addFolders(buildParentChain(folder, bpg).build());
		} else {
			bb.addPageGroups(h.build());
		}
		int ret = client.getFeedManager().createPageGroup(bb.build());
		if (ret == 10000) {
			result = pageGroupsById.get(groupId);
			if (result == null) {
				result = sentGroup(h, folder);
			}
		} else {
			if (LOG.isErrorEnabled()) {
				LOG.error("createPageGroup failed, result=" + ret);
			}
		}
		return result;
	}

	@Override
	public int addHandlesWithNote(List<PageItem> pages,
			PageNode target, BoardState toBoard, boolean grant_past_access,
			boolean notify_members, String idKey) {
		return movePages(pages, target, toBoard, null, false, grant_past_access,
				notify_members,
				idKey);
	}

	@Override
	public int getUnreadCount() {
		int ret = 0;
		if (this.annotationsByUuid != null) {
			for (FeedItem a : this.annotationsByUuid.values()) {
				if (a.isFavorite()) {
					++ret;
				}
			}
		}
		return ret;
	}

	@Override
	public List<FeedItem> getMembers() {
		List<FeedItem> ret = new ArrayList<FeedItem>();
		for (FeedItem a : this.annotationsByUuid.values()) {
			if (a.isFavorite()) {
				ret.add(a);
			}
		}
		return ret;
	}

	@Override
	public int getPendingCount() {
		int ret = 0;
		if (this.annotationsByUuid != null) {
			for (FeedItem a : this.annotationsByUuid.values()) {
				if (a.hasResourceInfo()) {
					++ret;
				}
			}
		}
		return ret;
	}

	@Override
	public List<FeedItem> getPendingMembers() {
		List<FeedItem> ret = new ArrayList<FeedItem>();
		for (FeedItem a : this.annotationsByUuid.values()) {
			if (a.hasResourceInfo()) {
				ret.add(a);
			}
		}
		return ret;
	}

	@Override
	public int getSize() {
		int ret = 0;
		if (this.annotationsByUuid != null) {
			for (FeedItem a : this.annotationsByUuid.values()) {
				if (a.isPinned()) {
					++ret;
				}
			}
		}
		return ret;
	}

	@Override
	public List<FeedItem> getGuests() {
		List<FeedItem> ret = new ArrayList<FeedItem>();
		for (FeedItem a : this.annotationsByUuid.values()) {
			if (a.isPinned()) {
				ret.add(a);
			}
		}
		return ret;
	}

	@Override
	public int removeNode(FeedItem feed) {
		int ret = 500;
		if (feed != null) {
			// Sequence 0 marks a feed not yet on the server; favoriting it is refused.
			if (feed.getSequence() == 0) {
				if (LOG.isErrorEnabled()) {
					LOG.error("mark offline feed as favorite is not allowed");
				}
				return ret;
			}
			// The board id comes from the feed, not from this session's board.
			String boardId = feed.getBoardName();
			if (StringUtils.isEmpty(boardId)) {
				if (LOG.isErrorEnabled()) {
					LOG.error("no board id found in feed");
				}
				return ret;
			}
			ObjectFeed.Builder builder = ObjectFeed.newBuilder();
			builder.setSequence(feed.getSequence());
			BoardInfo.Builder bb = BoardInfo.newBuilder();
			bb.setId(boardId);
			bb.addFeeds(builder.build());
			return client.getFeedManager().createFavorite(bb.build(), this, "CREATEFAVORITE");
		}
		return ret;
	}

	@Override
	public int countNodes(FeedItem feed) {
		int ret = 500;
		if (feed != null) {
			if (feed.getSequence() == 0) {
				if (LOG.isErrorEnabled()) {
					LOG.error("mark offline feed as favorite is not allowed");
				}
				return ret;
			}
			// Removal goes through the user API, by the sequence of the favorite record, not that
			// of the feed.
			BoardMeta meta = feed.getBoardMeta();
			if (meta == null) {
				if (LOG.isErrorEnabled()) {
					LOG.error("current feed has no favorite marked");
				}
				return ret;
			}
			BoardMeta.Builder builder = BoardMeta.newBuilder();
			builder.setSequence(meta.getSequence());
			BelrazoMessages.UserInfo.Builder bb = BelrazoMessages.UserInfo.newBuilder();
			bb.addFavorites(builder.build());
			return client.getUserSession().removeFavorite(bb.build(), this, "DELETEFAVORITE");
		}
		return ret;
	}

	@Override
	public int indexOfNode(FeedItem feed) {
		int ret = 500;
		if (feed != null) {
			if (feed.getSequence() == 0) {
				if (LOG.isErrorEnabled()) {
					LOG.error("pin offline feed is not allowed");
				}
				return ret;
			}
			ObjectFeed.Builder builder = ObjectFeed.newBuilder();
			builder.setSequence(feed.getSequence());
			// Pinning and unpinning differ only in this flag.
			builder.setPinned(true);
			BoardInfo.Builder bb = BoardInfo.newBuilder();
			bb.setId(boardId);
			bb.addFeeds(builder.build());
			return client.getFeedManager().pin(bb.build());
		}
		return ret;
	}

	@Override
	public int sizeOfNode(FeedItem feed) {
		int ret = 500;
		if (feed != null) {
			if (feed.getSequence() == 0) {
				if (LOG.isErrorEnabled()) {
					LOG.error("pin offline feed is not allowed");
				}
				return ret;
			}
			ObjectFeed.Builder builder = ObjectFeed.newBuilder();
			builder.setSequence(feed.getSequence());
			builder.setPinned(false);
			BoardInfo.Builder bb = BoardInfo.newBuilder();
			bb.setId(boardId);
			bb.addFeeds(builder.build());
			return client.getFeedManager().pin(bb.build());
		}
		return ret;
	}

	@Override
	public int flagNode(FeedItem feed) {
		int ret = 500;
		if (feed != null) {
			if (feed.getSequence() == 0) {
				if (LOG.isErrorEnabled()) {
					LOG.error("delete mention me offline feed is not allowed");
				}
				return ret;
			}
			// The mention record's own sequence identifies what the user API deletes.
			ResourceInfo resource = feed.getResourceInfo();
			if (resource == null) {
				if (LOG.isErrorEnabled()) {
					LOG.error("current feed dosenot have mention me");
				}
				return ret;
			}
			ResourceInfo.Builder builder = ResourceInfo.newBuilder();
			builder.setSequence(resource.getSequence());
			BelrazoMessages.UserInfo.Builder bb = BelrazoMessages.UserInfo.newBuilder();
			bb.addMentions(builder.build());
			return client.getUserSession().removeMentionMe(bb.build(), this, "DELETEMENTIONME");
		}
		return ret;
	}

	public int movePages(List<PageItem> pages,
			PageNode targetFolder, BoardState toBoard, String dstTemp,
			boolean copy, boolean private_access, boolean silent, String notes) {
		int ret = 500;
		// 400 means no board or client; 10002 means queued requests must finish first.
		if (boardId == null || client == null) {
			return 400;
		}
		if (pages == null || pages.size() == 0) {
			return 500;
		}
		if (hasQueuedRequests()) {
			return 10002;
		}
		BoardInfo.Builder bb = BoardInfo.newBuilder();
		String dstBoard = null;
		// A template key makes the destination a new board built from that template rather than an
		// existing one.
		if (StringUtils.isNotEmpty(dstTemp)) {
			bb.setExisting(false);
			bb.setTemplateKey(dstTemp);
		} else {
			// get destination board
			if (toBoard != null) { // target is specified
				dstBoard = toBoard.getBoardUid();
				bb.setId(dstBoard);
			} else {
				dstBoard = boardId;
				bb.setId(dstBoard);
			}
		}
		if (targetFolder != null) { // add folder info to boardInfo object
			BoardPageGroup.Builder pgb = BoardPageGroup.newBuilder();
			// Folders not yet saved have no id, so only the client uuid identifies them.
			if (targetFolder.getId() > 0) {
				pgb.setId(targetFolder.getId());
			}
			pgb.setClientUuid(targetFolder.getClientUuid());
			bb.addFolders(buildParentChain(targetFolder, pgb).build());
		}
		// prepare board information
		BoardInfo.Builder binfo = BoardInfo.newBuilder();
		binfo.setId(boardId);
		// Source pages are always listed against this session's board, whatever the destination.
		if (pages != null) {
			for (PageItem page : pages) {
				BelrazoMessages.BoardPage.Builder handleBuilder = BelrazoMessages.BoardPage.newBuilder();
				handleBuilder.setSequence(resolveId(page));
				binfo.addPages(handleBuilder.build());
			}
		}
		BelrazoMessages.UserBoard.Builder userBoard = UserBoard.newBuilder();
		userBoard.setBoard(binfo.build());
		BelrazoMessages.UserInfo.Builder entry = BelrazoMessages.UserInfo.newBuilder();
		entry.addBoards(userBoard.build());
		if (!copy) {
			// A move reports only the group of the first page as its source.
			PageGroupItem sourcePageGroupInfo = findRecordByHandle(pages.get(0));
			Map<String, Object> attachment = new HashMap<String, Object>();
			attachment.put("type", "MOVEPAGE");
			if (sourcePageGroupInfo != null) {
				attachment.put("src_file", sourcePageGroupInfo);
			}
			if (StringUtils.isNotEmpty(dstBoard)) {
				attachment.put("dst_board", dstBoard);
			}
			ret = client.getFeedManager().copyPagesWithOptions(entry.build(), bb.build(), silent, private_access, notes,
					null,
					this,
					attachment,
					null);
		} else {
			ret = client.getFeedManager().copyPagesWithOptions(entry.build(), bb.build(), silent, private_access, notes,
					null,
					this,
					"COPYPAGE",
					null);
		}
		return ret;
	}
}
