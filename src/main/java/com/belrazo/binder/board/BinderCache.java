package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.board.BinderModel.AccessLevel;
import com.belrazo.binder.board.BinderModel.FeedType;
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

public class BinderCache extends BinderSession {
    private static final Logger LOG = LoggerFactory.getLogger(BinderCache.class);

    public static final Comparator<PageGroupItem> PAGE_GROUP_COMPARATOR = new PageGroupComparator();

    // the account listener will listen board events
    protected AccountListener listener = null;

    protected ConcurrentHashMap<String, PageItem> pagesByUuid = new ConcurrentHashMap<String, PageItem>();
    /**
     * Stays null until assigned elsewhere; cleanup resets it to null.
     */
    protected ConcurrentHashMap<Long, PageItem> pagesById = null;

    private ConcurrentHashMap<String, PageGroupItem> pageGroupItemsByKey =
            new ConcurrentHashMap<String, PageGroupItem>();

    private ConcurrentHashMap<String, BasePage> basePages = new ConcurrentHashMap<String, BasePage>();

    private ConcurrentHashMap<String, BaseTodoManager> todoManagers =
            new ConcurrentHashMap<String, BaseTodoManager>();

    protected ConcurrentHashMap<Long, Member> boardsById = new ConcurrentHashMap<Long, Member>();

    private ConcurrentHashMap<String, BoardItem> attachmentsByKey =
            new ConcurrentHashMap<String, BoardItem>();

    private ConcurrentHashMap<Object, Object> cache = new ConcurrentHashMap<Object, Object>();

    private ConcurrentHashMap<String, HashMap<String, Object>> pendingMetaByKey =
            new ConcurrentHashMap<String, HashMap<String, Object>>();

    protected ConcurrentHashMap<String, CommentResource> attachmentsByName =
            new ConcurrentHashMap<String, CommentResource>();

    protected ConcurrentHashMap<String, FeedItem> annotationsByUuid =
            new ConcurrentHashMap<String, FeedItem>();

    protected ConcurrentHashMap<Long, FeedItem> annotationsById =
            new ConcurrentHashMap<Long, FeedItem>();


    protected ConcurrentHashMap<Long, FeedItem> elementsBySeq =
            new ConcurrentHashMap<Long, FeedItem>();

    protected ConcurrentHashMap<String, List<FeedItem>> feedListsByPageKey =
            new ConcurrentHashMap<String, List<FeedItem>>();


    protected ConcurrentHashMap<String, List<FeedItem>> annotationListsByUuid =
            new ConcurrentHashMap<String, List<FeedItem>>();

    protected ConcurrentHashMap<String, PageNode> foldersById =
            new ConcurrentHashMap<String, PageNode>();

    protected ConcurrentHashMap<String, PageGroupItem> pageGroupsByKey =
            new ConcurrentHashMap<String, PageGroupItem>();

    private ConcurrentHashMap<Long, FeedItem> feedsByLongKey =
            new ConcurrentHashMap<Long, FeedItem>();

    private ConcurrentHashMap<Long, FeedItem> boardFeedsById =
            new ConcurrentHashMap<Long, FeedItem>();

    private boolean loaded = false;

    private long boardFeedTime = 0L;

    private String boardTitle = "";

    private String boardLabel = "";

    private boolean active = false;

    public BinderCache(BinderManager mgr) {
        super(mgr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setListener(AccountListener listener) {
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
    public void initBoard(AccountListener listener, BoardState fakeBoard) {
        // Defaults to a normal load with feeds.
        initBoard(listener, fakeBoard, false);
    }



    @Override
    public void initBoard(AccountListener listener, BoardState fakeBoard, boolean silentLoad,
            boolean loadFeeds) {
        if (listener != null) {
            this.listener = new ListenerWrapper(listener);
        }
        if (fakeBoard != null) {
            super.setBoardId(fakeBoard.getBoardUid());
        }
        // Registered with the user session here and removed again in cleanup.
        this.binderManager.getUserSession().addBoard(this);
        // loaded gates both matchesPageGroup and the page-group pass in loadBoardContents.
        this.loaded = silentLoad;
        // Only these maps are cleared before the reload is posted; the other indexes keep their
        // entries until they are overwritten or cleanup runs.
        pagesByUuid.clear();
        pageGroupItemsByKey.clear();
        boardsById.clear();
        attachmentsByKey.clear();
        basePages.clear();
        todoManagers.clear();
        cache.clear();
        attachmentsByName.clear();
        annotationsByUuid.clear();
        // Loading runs later on the Reactor, so the cleared maps stay empty until the task
        // executes.
        ForcedReloadTask taskx = new ForcedReloadTask(this, "initBoardContentsWithNotifyView", loadFeeds);
        Reactor.getInstance().post(taskx);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshBoard() {
        if (this.boardHolder != null && this.boardHolder.getBoard() != null) {
            // Refreshing is only requested once board data is present.
            binderManager.getHeartbeatManager().refreshBoard(this.boardId);
        }
    }


    @Override
    public void initBoard(AccountListener listener, BoardState fakeBoard, boolean silentLoad) {
        initBoard(listener, fakeBoard, silentLoad, true);

    }

    /**
     * reload the whole board
     * 
     * @param listener the account listener
     * @param fakeBoard board info
     */
    @Override
    public void initBoardSilently(AccountListener listener, BoardState fakeBoard) {
        // Silent means the board is marked loaded and feeds are not loaded.
        initBoard(listener, fakeBoard, true, false);
    }

    /**
     * reload the board data
     * 
     * @param listener the account listener
     * @param fakeBoard board info
     */
    @Override
    public void reloadBoard(final AccountListener listener, BoardState fakeBoard) {
        this.initBoard(listener, fakeBoard, false, false);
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
            ttx.release();
        }
        binderManager.getPresenceManager().removeBoard(this);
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
        pageGroupItemsByKey.clear();
        foldersById.clear();
        boardsById.clear();

        binderManager.getUserSession().removeBoard(this);

        // The parent cleanup runs last, after every index is emptied and the session no longer
        // lists this board.
        super.cleanup();
    }

    @Override
    public String getBoardId() {
        return this.boardId;
    }

    @Override
    public String getBoardTitle() {
        if (this.boardHolder != null && this.boardHolder.getBoard() != null) {
            return this.boardHolder.getBoard().getName();
        } else {
            return null;
        }
    }

    @Override
    public String getThumbnailUrl() {
        // A thumbnail known to the heartbeat manager takes precedence over the board's own
        // resource.
        String thumbUrl = binderManager.getHeartbeatManager().getThumbnailUrl(boardId);
        if (StringUtils.isNotEmpty(thumbUrl)) {
            return thumbUrl;
        }
        if (boardHolder == null) {
            return null;
        }

        BoardInfo info = this.boardHolder.getBoard();
        FileInfo thumbResouce = null;
        if (info != null) {
            thumbResouce = this.findResourceById(info.getResourcesList(), info.getThumbnailSequence());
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
    public AccessLevel getAccessLevel() {
        // With no manager or board data, access is reported as none.
        if (this.binderManager == null || this.boardHolder == null
                || this.boardHolder.getBoard() == null) {
            return AccessLevel.BOARD_NO_ACCESS;
        }
        BoardInfo info = this.boardHolder.getBoard();
        String userId = BinderManager.getCurrentUserId();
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
                GroupInfo orgInfo = this.binderManager.getContactManager()
                        .getGroup(boardMember.getGroup().getId());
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
    public boolean canEdit() {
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
        for (Member curMember : this.getMembers()) {
            if (curMember.getUserId() != null
                    && curMember.getUserId().equals(binderManager.getUserSession().getUserId())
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
    public long resolveBoardId(PageItem page) {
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
                PageGroupItem tailGroup = this.pageGroupItemsByKey.get(groupUid);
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

    private void loadBoardContents(boolean notifyView, boolean append) {
        if (this.boardHolder == null) {
            return;
        }
        if (this.boardHolder.getBoard() == null) {
            return;
        }
        LOG.debug("LOADBOARD-initBoardContentsWithNotifyView: start load board");
        // boardFeedTime is taken from the thumbnail sequence.
        this.boardFeedTime = this.boardHolder.getBoard().getThumbnailSequence();
        this.boardTitle = this.boardHolder.getBoard().getName();
        this.active = this.boardHolder.getBoard().isActive();
        // This must run before the page loop, because it fills pageGroupItemsByKey, which
        // matchesPageGroup reads to decide whether a page already belongs to a group.
        this.loadTodoItems();
        // pages
        if (this.boardHolder.getBoard().getPagesCount() != 0) {
            for (BoardPage page : this.boardHolder.getBoard().getPages()) {
                if (page.getIsDeleted()) {
                    continue;
                }
                if (!page.hasUuid()) {
                    continue;
                }


                PageItem item = new PageItem(binderManager);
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
                PageGroupItem aitt = new PageGroupItem(binderManager);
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
                    listener.onPageAdded(item);
                }
            }
        }

        if (this.boardHolder.getBoard().getTodosCount() > 0) {
            for (BoardTodo todo : this.boardHolder.getBoard().getTodos()) {
                if (todo.getIsDeleted()) {
                    continue;
                }
                if (StringUtils.isEmpty(todo.getUuid())) {
                    continue;
                }
                BoardItem item = new BoardItem(binderManager);
                item.setSources(this, this, boardId);
                item.setItem(todo);
                attachmentsByKey.put(todo.getUuid(), item);
                if (notifyView && listener != null) {
                    listener.onItemAdded(item);
                }
            }
        }
        // page groups
        if (loaded) {
            Map<String, PageItem> pageItemTable = new HashMap<String, PageItem>();
            synchronized (rankedItems) {

                for (RankedItem item : rankedItems) {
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
                for (String key : pageGroupItemsByKey.keySet()) {
                    PageGroupItem groupItem = pageGroupItemsByKey.get(key);
                    String pageUid = groupItem.getGroupUuid();
                    if (StringUtils.isNotEmpty(pageUid)) {
                        PageItem pageItem = pageItemTable.get(pageUid);
                        // A group with no ranked page and no cover page loses its page and is
                        // collected for removal. The removal happens only after the scan.
                        if (pageItem == null && groupItem.getCoverPage() == null) {

                            keysX.add(pageUid);
                            groupItem.setPage((BoardPage) null, boardId);
                        } else {
                            if (pageItem != null) {
                                groupItem.setPage(pageItem.getPage(), boardId);
                                if (notifyView && listener != null) {
                                    listener.onPageAdded((PageItem) groupItem);
                                }
                            }

                        }
                    }
                }
                for (String keyx : keysX) {
                    pageGroupItemsByKey.remove(keyx);
                }

            }
        }

        if (this.listener != null) {
            this.listener.onLoadComplete();
        }
        // members
        if (this.boardHolder.getBoard().getMembersCount() != 0) {
            for (BoardMember bm : this.boardHolder.getBoard().getMembers()) {
                if (bm.getIsDeleted()) {
                    continue;
                }
                // Only invited or joined members are indexed, so getMemberCount counts just those.
                if (bm.getStatus() == BoardUserStatus.BOARD_INVITED
                        || bm.getStatus() == BoardUserStatus.BOARD_MEMBER) {
                    Member boarder = new Member(binderManager);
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
        if (this.boardHolder.getBoard().getFilesCount() != 0) {
            for (Comment bf : this.boardHolder.getBoard().getFiles()) {
                if (bf.getDeleted()) {
                    continue;
                }
                CommentResource acmnt = new CommentResource(binderManager);
                acmnt.bind(this, this);
                acmnt.bindComment(bf, boardId, 0L);
                // Files are keyed by display name, so a later file with the same display name
                // replaces the earlier one.
                attachmentsByName.put(CommentResource.displayNameOf(bf), acmnt);
                if (notifyView && listener != null) {
                    listener.onCommentAdded(acmnt);
                }
            }

        }
        // load the feeds.
        if (append) {
            if (this.boardHolder.getBoard().getFeedsCount() != 0) {
                for (ObjectFeed fib : this.boardHolder.getBoard().getFeeds()) {
                    if (isFilteredFeed(fib, false)) {
                        continue;
                    }
                    FeedItem item = new FeedItem(binderManager);
                    item.setTag(this);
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
                            feedList.add(item);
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
        this.refreshBoard();
    }

    private void loadBoardMeta() {
        OfflineRequestQueue helper = this.binderManager.getUserSession().getOfflineRequestQueue();
        if (helper == null || helper.getQueue() == null) {
            return;
        }
        // Only live queue entries whose board id equals this board's id are applied.
        for (BoardMeta bm : helper.getQueue().getBoardMetas()) {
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

        for (ResourceInfo br : helper.getQueue().getBoardResources()) {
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
        if (this.boardHolder.getBoard().getPageGroupsCount() != 0) {
            for (BoardPageGroup item : this.boardHolder.getBoard().getPageGroups()) {
                if (item.getDeleted()) {
                    continue;
                }
                if (StringUtils.isEmpty(item.getUuid())) {
                    continue;
                }
                PageGroupItem pgi = new PageGroupItem(binderManager);
                pgi.setLoader(this);
                pgi.bindPageGroup(item, null, this.boardId);
                pageGroupItemsByKey.put(item.getUuid(), pgi);
            }
        }

        if (this.boardHolder.getBoard().getFoldersCount() != 0) {
            for (BoardPageGroup bpg : this.boardHolder.getBoard().getFolders()) {
                if (bpg.getDeleted()) {
                    continue;
                }
                String id = bpg.getUuid();
                PageNode inode = new PageNode(binderManager);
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
                PageGroupItem pgi = new PageGroupItem(binderManager);
                pgi.setLoader(this);
                pgi.bindPageGroup(item, node, this.boardId);
                pageGroupItemsByKey.put(item.getUuid(), pgi);
            }

        }

        if (node.getPageData().getFoldersCount() != 0) {
            for (BoardPageGroup bpg : node.getPageData().getFoldersList()) {
                if (bpg.getDeleted()) {
                    continue;
                }
                String id = bpg.getUuid();
                PageNode inode = new PageNode(binderManager);
                inode.init(node, this, this);
                inode.setPageData(bpg);
                this.foldersById.put(id, inode);
                this.loadTaskTree(inode);
            }
        }


    }


    private void onBoardLoaded(boolean success) {
        // The listener is told only while board data is held.
        if (this.listener != null && this.boardHolder != null) {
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
            item = new FeedItem(binderManager);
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
            item = new FeedItem(binderManager);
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
        return fbb == null || fbb.getDeleted() || isHiddenItem((Object) fbb, true);
    }

    /**
     * A null or deleted feed is always filtered; otherwise the decision goes to isHiddenItem, with
     * deep passed through unchanged.
     */
    private boolean isFilteredFeed(ObjectFeed item, boolean deep) {
        return item == null || item.getDeleted() || isHiddenItem((Object) item, deep);
    }
}
