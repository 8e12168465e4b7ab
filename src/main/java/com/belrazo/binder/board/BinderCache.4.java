package com.belrazo.binder.board;

import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardElement;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.BoardReference;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.Message2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of one binder's folders, records, feeds and annotations, kept in concurrent maps and
 * synced from board data. Request methods return 500 when their input is rejected; otherwise they
 * return what the request queue returns.
 */
public class BinderCache extends BinderSession {

    public static final Comparator<PageGroupItem>
            ITEM_ORDER = new DownloadItemComparator();
    protected ConcurrentHashMap<String, PageItem> pagesByUuid= new
            ConcurrentHashMap<String, PageItem>();
    private ConcurrentHashMap<String, PageGroupItem> pageGroupsById = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, BoardItem> attachmentsByKey = new ConcurrentHashMap<String, BoardItem>();
    /**
     * Feeds are keyed by their sequence as text once it is nonzero (sequence 42 is stored under
     * "42"). Before that they are keyed by their item title.
     */
    protected ConcurrentHashMap<String, FeedItem> annotationsByUuid = new ConcurrentHashMap<String, FeedItem>();
    /**
     * Lists are copy-on-write, so notifyFeedRemoved can iterate one while syncFeeds appends to it.
     */
    protected ConcurrentHashMap<String, List<FeedItem>> annotationListsByUuid = new
            ConcurrentHashMap<String, List<FeedItem>>();
    protected ConcurrentHashMap<Long, FeedItem> elementsBySeq = new
            ConcurrentHashMap<Long, FeedItem>();
    /**
     * Despite the field name, syncFolderTree and listContexts key this map by the folder name, not
     * an id.
     */
    protected ConcurrentHashMap<String, PageNode> foldersById = new
            ConcurrentHashMap<String, PageNode>();
    protected ConcurrentHashMap<String, PageGroupItem> pageGroupsByKey = new
            ConcurrentHashMap<String, PageGroupItem>();
    private ConcurrentHashMap<Object, Object> cache = new ConcurrentHashMap<Object, Object>();
    private static final Logger LOG = LoggerFactory.getLogger(BinderCache.class);
    protected AccountListener listener = null;
    protected ConcurrentHashMap<Long, FeedItem> annotationsByCommentId = new ConcurrentHashMap<Long, FeedItem>();
    private ConcurrentHashMap<String, BaseTodoManager> feedObservers = new ConcurrentHashMap<String, BaseTodoManager>();
    protected ConcurrentHashMap<String, List<FeedItem>> feedListsByPageKey = new
            ConcurrentHashMap<String, List<FeedItem>>();

    /**
     * Walks the children of folder recursively. Unknown deleted children are skipped, new ones are
     * added, and deleted known ones are dropped. Elements and deeper levels are only handled for
     * folders that were already cached; a folder added in this pass gets no element or subfolder
     * sync in the same call.
     */
    private void syncFolderTree(PageNode parent, BoardPageGroup folder, HashSet<PageNode> changedFolders, List<BoardPageGroup> merged)
    {
        if(folder.getChildCount() > 0)
            for(BoardPageGroup child : folder.getChildGroups())
            {
                String childName = child.getName();
                if(StringUtils.isEmpty(childName)) continue;
                // The lookup is by name, so two sibling folders with the same name share one
                // cached node.
                PageNode existed = foldersById.get(childName);
                if(existed == null)
                {
                    if(child.isDeleted()) continue;

                    // add it
                    PageNode subFolder = new PageNode(context);
                    subFolder.init(parent, this, this);
                    subFolder.setPageData(child);
                    foldersById.put(childName, subFolder);
                    if(listener != null)
                        listener.onFolderAdded(subFolder);
                }
                else
                {
                    if(child.isDeleted())
                    {
                        // The deleted data is set before removal so the listener's onFolderRemoved
                        // sees the folder in its deleted state.
                        existed.setPageData(child);
                        foldersById.remove(childName);
                        if(listener != null)
                            listener.onFolderRemoved(existed);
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
                    if(child.getElementCount() > 0) {
                        for (BoardElement element : child.getElements()) {
                            String key = element.getUuid();
                            if (StringUtils.isEmpty(key)) continue;
                            PageGroupItem item = pageGroupsById.get(key);
                            if (item == null) {
                                if (element.isDeleted())
                                    continue;

                                item = new PageGroupItem(context);
                                item.setLoader(this);
                                item.setElement(element, existed, boardId);
                                pageGroupsById.put(key, item);
                                // changedFolders records the parent of the folder, not the folder
                                // itself. It grows on additions and pinned updates.
                                changedFolders.add(parent);
                                if (listener != null)
                                    listener.onRecordAdded(item);
                            } else {
                                if (element.isDeleted()) {
                                    // remove it
                                    item.setElement(element, existed, boardId);
                                    pageGroupsById.remove(key);
                                    // A deletion drops the parent from changedFolders even if an
                                    // earlier element in this pass added it.
                                    changedFolders.remove(parent);
                                    if (listener != null)
                                        listener.onRecordRemoved(item);
                                } else {
                                    item.setElement(element, existed, boardId);
                                    if (element.isPinned())
                                        changedFolders.add(parent);
                                    if (listener != null)
                                        listener.onRecordUpdated(item);
                                }
                            }
                        }
                    }

                    // Recurses with existed as the new parent, so records one level down are
                    // attributed to existed.
                    syncFolderTree(existed, child, changedFolders, merged_child.getChildGroups());

                    if (listener != null)
                        listener.onFolderUpdated(existed);
                }
            }
    }

    private void applyMediaUpdate(BoardItem media, BoardTodo todo)
    {
        if(media != null && !StringUtils.isEmpty(media.getKey()))
        {
            BaseTodoManager mgr =feedObservers.get(media.getKey());
            if(mgr != null) {
                mgr.updateTodo(media.getItem(), false);
                mgr.addTodo(todo);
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
        if(boardInfo.getFeedCount() > 0)
        {
            for (Message2 feed : boardInfo.getFeeds())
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
                    FeedItem newItem = new FeedItem(context);
                    newItem.setTag(this);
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

                    if(isObservedFeed(newItem) && !StringUtils.isEmpty(key))
                    {
                        List<FeedItem> annotations = annotationListsByUuid.get(key);
                        if(annotations == null)
                        {
                            annotations = new CopyOnWriteArrayList<FeedItem>();
                            annotationListsByUuid.put(key, annotations);
                        }
                        // Listeners first get a removal for every annotation already listed under
                        // this key, then the addition. The new item is appended only after both
                        // notifications.
                        notifyFeedRemoved(key);
                        notifyFeedAdded(newItem, key);
                        annotations.add(newItem);
                    }
                    long elementId = getPageIdOf(feed);
                    if(elementId > 0)
                        elementsBySeq.put(elementId, newItem);
                    indexFeedMembers(newItem);
                    if(listener != null)
                        listener.onFeedAdded(newItem);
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

                            if(isObservedFeed(existed))
                            {
                                // The key is recomputed from the cached item, since the incoming
                                // title may differ from the one it was indexed under.
                                key = getFeedKeyOf(existed);
                                if(!StringUtils.isEmpty(key))
                                    annotationListsByUuid.remove(key);
                            }
                            long elementId = getPageIdOf(existed);
                            if(elementId > 0)
                                elementsBySeq.remove(elementId);
                            unindexFeedPage(existed);
                            deleteFeed(existed);
                            if(listener != null)
                                listener.onFeedRemoved(existed);
                        }
                        else
                        {
                            long commentId = getCommentIdOf(existed);
                            if (commentId > 0)
                                annotationsByCommentId.put(commentId, existed);

                            // Unlike the add path, no previous annotations are reported as removed
                            // here. The list is created if missing, but the item is not appended
                            // to it.
                            if(isObservedFeed(existed) && !StringUtils.isEmpty(key))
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
                            indexFeedPages(existed);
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
            observer.feedAdded(feed);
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
            observer.feedUpdated(feed);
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
                this.listener.onFeedRemoved(annot);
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
        if(session != null && session.getBoardInfo() != null)
        {
            BoardInfo data = session.getBoardInfo();
            if(data.getReferenceCount() > 0)
            {
                for(BoardReference reference : data.getReferences())
                {
                    long sequence = reference.getSequence();
                    FeedItem feed = elementsBySeq.get(sequence);
                    if(reference.isDeleted())
                    {
                        if(feed != null && listener != null)
                            listener.onFeedRemoved(feed);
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
        if(session == null || session.getBoardInfo() == null)
            return null;

        List<PageNode> folders = null;
        if(parent == null)
        {
            folders = new ArrayList<PageNode>();
            BoardInfo data	= session.getBoardInfo();
            for(BoardPageGroup folder : data.getFolders())
            {
                if(folder.isDeleted()) continue;

                String key = folder.getName();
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
        if(session == null || session.getBoardInfo() == null)
            return null;

        List<PageGroupItem> items = null;
        if(parent == null)
        {
            items = new ArrayList<PageGroupItem>();
            for(BoardElement element : session.getBoardInfo().getElements())
            {
                if(element.isDeleted()) continue;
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
            build.setBoardId(this.boardId);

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
                delta.addChild(group.build());
                // The request must name every ancestor. For a new folder under C in B in A, the
                // result is A containing B containing C containing the new folder.
                delta = buildParentChain(parent, delta);
                build.setFolder(delta.build());
            }
            else
                build.setFolder(group.build());

            rc = context.getRequests().submit(build.build(), this, "CREATEFOLDER");
        }

        return rc;
    }

    // wraps the builder into one builder per ancestor folder, returns it unchanged for a top-level folder
    private BoardPageGroup.Builder buildParentChain(PageNode current, BoardPageGroup.Builder child)
    {
        // Starts at the parent because the caller's builder already stands for current itself.
        // Ancestors are identified by sequence plus their title as the uuid.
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
                child.setUuid(current.getTitle());
                child.addChild(delta.build());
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
        build.setBoardId(boardId);

        BoardPageGroup.Builder node	= BoardPageGroup.newBuilder();
        node.setSequence(group.getPageId());
        node.setName(name);

        if(group.getParent() != null)
        {
            BoardPageGroup.Builder child	= buildParentChain(group, node);
            build.setFolder(child.build());
        }
        else
            build.setFolder(node.build());

        Map<String, Object> tags	= new HashMap<String, Object>();
        tags.put("type", "UPDATEFOLDER");
        tags.put("object", group);
        rc = context.getRequests().submitMapped(build.build(), this, tags);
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
        build.setBoardId(boardId);

        BoardPageGroup.Builder node	= BoardPageGroup.newBuilder();
        node.setSequence(group.getPageId());
        node.setDeleted(true);

        if(group.getParent() != null) {
            BoardPageGroup.Builder child	= buildParentChain(group, node);
            build.setFolder(child.build());
        }
        else {
            build.setFolder(node.build());
        }

        Map<String, Object> tags	= new HashMap<String, Object>();
        tags.put("type", "DELETEFOLDER");
        tags.put("object", group);
        rc = context.getRequests().submitWithFlag(build.build(), this, tags, notify);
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
        build.setBoardId(boardId);

        BoardPageGroup.Builder node	= BoardPageGroup.newBuilder();
        node.setSequence(group.getPageId());

        if(group.getParent() != null)
        {
            BoardPageGroup.Builder child	= buildParentChain(group, node);
            build.setFolder(child.build());
        }
        else
            build.setFolder(node.build());

        rc = this.context.getRequests().submitTagged(build.build(), this, "CREATEFILEFOLDERVIEWTOKEN");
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
        build.setBoardId(boardId);

        PageNode parent			= null;
        if(groups != null && !groups.isEmpty())
        {
            // The parent is taken from the first entry only. All entries are then nested under
            // that parent's chain.
            Object obj	= groups.get(0);
            if(obj instanceof PageGroupItem)
                parent = ((PageGroupItem)obj).getParent();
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
                        BoardElement.Builder node	= BoardElement.newBuilder();

                        long uid = group.getPageGroupId();
                        // A sequence is set only when positive; otherwise the entry is identified
                        // by name or title alone.
                        if(uid > 0)
                            node.setSequence(uid);
                        node.setUuid(group.getPageGroupName());
                        delta.addElement(node.build());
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
                    delta.addChild(child.build());
                }
            }
            delta = buildParentChain(parent, delta);
            build.setFolder(delta.build());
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
                            BoardElement.Builder node	= BoardElement.newBuilder();

                            long uid = group.getPageGroupId();
                            if(uid > 0)
                                node.setSequence(uid);

                            node.setUuid(group.getPageGroupName());
                            build.addElement(node.build());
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
                        build.setFolder(child.build());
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
                page.setPageNumber(item.getPageNumber());
            page.setPageUid(item.getPageUid());
            build.addPage(page.build());
        }

        rc = context.getRequests().submitTagged(build.build(), this, "CREATEFILEFOLDERVIEWTOKEN");
        return rc;
    }

}
