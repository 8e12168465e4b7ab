package com.belrazo.binder.board;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.binder.board.FeedConstants.FeedType;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.storage.LocalFileStore;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BoardInfo;
import com.belrazo.proto.BoardInfo.BoardInfoBuilder;
import com.belrazo.proto.BoardPage;
import com.belrazo.proto.BoardPage.BoardPageBuilder;
import com.belrazo.proto.BoardPageGroup;
import com.belrazo.proto.BoardPageGroup.BoardPageGroupBuilder;
import com.belrazo.proto.FileInfo;
import com.belrazo.proto.model.PageType;
import com.belrazo.proto.model.ResourceEntry;
import com.belrazo.proto.model.ResourceEntry.ResourceEntryBuilder;

/**
 * Page, page group, feed and page view indexes for one board, keyed mostly by client uuid.
 * pagesById stays null until built.
 */
public class BinderCache extends BinderSession {
    protected ConcurrentHashMap<String, PageItem> pagesByUuid = new ConcurrentHashMap<String, PageItem>();
    private ConcurrentHashMap<String, PageGroupItem> pageGroupsById = new ConcurrentHashMap<String, PageGroupItem>();
    protected ConcurrentHashMap<Long, PageItem> pagesById = null;
    protected ConcurrentHashMap<String, PageGroupItem> pageGroupsByKey = new ConcurrentHashMap<String, PageGroupItem>();
    protected ConcurrentHashMap<String, List<FeedItem>> feedListsByPageKey = new ConcurrentHashMap<String, List<FeedItem>>();
    private ConcurrentHashMap<String, BasePage> commentsByKey = new ConcurrentHashMap<String, BasePage>();
    protected ConcurrentHashMap<Long, Member> boardsById = new ConcurrentHashMap<Long, Member>();
    private ConcurrentHashMap<String, BinderItem> binderItems = new ConcurrentHashMap<String, BinderItem>();
    private ConcurrentHashMap<Object, Object> objectMap = new ConcurrentHashMap<Object, Object>();
    private ConcurrentHashMap<String, HashMap<String, Object>> pendingConversionTags = new ConcurrentHashMap<String, HashMap<String, Object>>();
    protected AccountListener listener = null;
    private static final Logger LOG3 = LoggerFactory.getLogger(BinderCache.class);

    /**
     * Creates a web page in a new page group for an existing local file. Returns null when the
     * board or core is unset, the path is empty or the file is missing, createFile fails, or no
     * group with the new uuid is registered after it returns.
     */
    @Override
    public PageGroupItem createRecordAt(String filePath, String title, int width, int height,
            String thumbnailUrl, PageNode parent) {
        if (boardId == null || core == null || StringUtils.isEmpty(filePath)
                || !LocalFileStore.fileExists(filePath)) {
            return null;
        }

        String fileName = LocalFileStore.getFileName(filePath);
        String pageUuid = UUID.randomUUID().toString();

        BoardInfoBuilder infoBuilder = BoardInfo.newBuilder();
        infoBuilder.setBoard(boardId);
        String fileUuid = addPageGroupRequest(infoBuilder, title, fileName, parent);

        BoardPageBuilder pageBuilder = BoardPage.newBuilder();
        pageBuilder.setUid(pageUuid);
        pageBuilder.setFileId(fileUuid);
        // An empty or null title falls back to the file name, both here and for the group name.
        if (StringUtils.isNotEmpty(title))
            pageBuilder.setTitle(title);
        else
            pageBuilder.setTitle(fileName);
        pageBuilder.setType(PageType.PAGE_TYPE_WEB);
        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);
        pageBuilder.setUrl(filePath);
        // The thumbnail is attached only when that local file exists; otherwise the page has none.
        if (StringUtils.isNotEmpty(thumbnailUrl) && LocalFileStore.fileExists(thumbnailUrl))
            pageBuilder.setThumbnailUrl(thumbnailUrl);
        long timestamp = System.currentTimeMillis();
        pageBuilder.setCreatedTime(timestamp);
        pageBuilder.setUpdatedTime(timestamp);

        BoardPage pageModel = pageBuilder.build();
        infoBuilder.addPage(pageModel);

        BoardInfo boardInfo = infoBuilder.build();
        int result = core.getBoardRequests().createFile(boardInfo, fileUuid, isLocalOnly());
        // Any result other than 10000 is treated as failure and nothing is returned.
        if (result != 10000) {
            LOG3.error("create file failed, result=" + result);
            return null;
        }

        // return page group item
        PageGroupItem file = pageGroupsById.get(fileUuid);
        // Null here means createFile reported success but no group with this uuid is in
        // pageGroupsById.
        if (file == null) {
            LOG3.error("page group not created");
            return null;
        }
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
     * nonzero size, else null. The file path is stored as the page's file name.
     */
    @Override
    public PageGroupItem createTimedRecordIn(String filePath, String title, long width,
            long height, String thumbnailUrl, String mediaType, PageNode parent) {
        if (boardId == null || StringUtils.isEmpty(filePath) || StringUtils.isEmpty(thumbnailUrl)
                || core.getFileStore().getFileSize(filePath) == 0L
                || core.getFileStore().getFileSize(thumbnailUrl) == 0L) {
            return null;
        }

        BoardInfoBuilder infoBuilder = BoardInfo.newBuilder();
        infoBuilder.setBoard(boardId);

        String fileName = LocalFileStore.getFileName(filePath);
        String pageUuid = UUID.randomUUID().toString();
        String fileUuid = addPageGroupRequest(infoBuilder, title, fileName, parent);

        BoardPageBuilder pageBuilder = BoardPage.newBuilder();
        pageBuilder.setUid(pageUuid);
        pageBuilder.setFileId(fileUuid);
        if (StringUtils.isNotEmpty(title))
            pageBuilder.setTitle(title);
        else
            pageBuilder.setTitle(fileName);
        pageBuilder.setType(PageType.PAGE_TYPE_IMAGE);
        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);

        if (StringUtils.isNotEmpty(filePath))
            pageBuilder.setFileName(filePath);
        if (StringUtils.isNotEmpty(thumbnailUrl))
            pageBuilder.setThumbnailUrl(thumbnailUrl);
        if (StringUtils.isNotEmpty(mediaType))
            pageBuilder.setMimeType(mediaType);

        long timestamp = System.currentTimeMillis();
        pageBuilder.setCreatedTime(timestamp);
        pageBuilder.setUpdatedTime(timestamp);

        BoardPage pageModel = pageBuilder.build();
        infoBuilder.addPage(pageModel);

        BoardInfo boardInfo = infoBuilder.build();
        int result = core.getBoardRequests().createFile(boardInfo, fileUuid, isLocalOnly());
        if (result != 10000) {
            LOG3.error("create file failed, result=" + result);
            return null;
        }

        // return page group item
        PageGroupItem file = pageGroupsById.get(fileUuid);
        if (file == null) {
            LOG3.error("page group not created");
            return null;
        }
        file.setPage(pageModel, boardId);
        return file;
    }

    /**
     * Creates a video page. Only the board and core are checked. fileUrl goes to the url, thumb to
     * the file name and previewUrl to the thumbnail url, each only when non-null; duration is set
     * only when positive.
     */
    @Override
    public PageGroupItem createTimedRecordFull(String fileUrl, String title, long width,
            long height, String thumb, String previewUrl, long duration, PageNode parent) {
        if (boardId == null || core == null) {
            return null;
        }

        String fileName = LocalFileStore.getFileName(fileUrl);
        BoardInfoBuilder infoBuilder = BoardInfo.newBuilder();
        infoBuilder.setBoard(boardId);

        String pageUuid = UUID.randomUUID().toString();
        String fileUuid = addPageGroupRequest(infoBuilder, title, fileName, parent);

        BoardPageBuilder pageBuilder = BoardPage.newBuilder();
        pageBuilder.setUid(pageUuid);
        pageBuilder.setType(PageType.PAGE_TYPE_VIDEO);
        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);
        pageBuilder.setFileId(fileUuid);

        if (StringUtils.isNotEmpty(title))
            pageBuilder.setTitle(title);
        else
            pageBuilder.setTitle(fileName);
        if (fileUrl != null)
            pageBuilder.setUrl(fileUrl);
        if (thumb != null)
            pageBuilder.setFileName(thumb);
        if (previewUrl != null)
            pageBuilder.setThumbnailUrl(previewUrl);
        if (duration > 0)
            pageBuilder.setDuration(duration);

        long timestamp = System.currentTimeMillis();
        pageBuilder.setCreatedTime(timestamp);
        pageBuilder.setUpdatedTime(timestamp);

        BoardPage pageModel = pageBuilder.build();
        infoBuilder.addPage(pageModel);

        BoardInfo boardInfo = infoBuilder.build();
        int result = core.getBoardRequests().createFile(boardInfo, fileUuid, isLocalOnly());
        if (result != 10000) {
            LOG3.error("create file failed, result=" + result);
            return null;
        }

        // return page group item
        PageGroupItem file = pageGroupsById.get(fileUuid);
        if (file == null) {
            LOG3.error("page group not created");
            return null;
        }
        file.setPage(pageModel, boardId);
        return file;
    }

    /**
     * Creates a note page, otherwise filled like createTimedRecordFull.
     */
    @Override
    public PageGroupItem createRecordFull(String url, long width, long height, String thumbnail,
            String thumbnailUrl, String title, long duration, PageNode parent) {
        if (boardId == null || core == null) {
            return null;
        }

        String fileName = LocalFileStore.getFileName(url);
        String pageUuid = UUID.randomUUID().toString();

        BoardInfoBuilder infoBuilder = BoardInfo.newBuilder();
        infoBuilder.setBoard(boardId);
        String fileUuid = addPageGroupRequest(infoBuilder, title, fileName, parent);

        BoardPageBuilder pageBuilder = BoardPage.newBuilder();
        pageBuilder.setUid(pageUuid);
        // Only a null title falls back to the file name here; an empty title is kept, while the
        // group name in addPageGroupRequest still falls back on empty.
        if (title != null)
            pageBuilder.setTitle(title);
        else
            pageBuilder.setTitle(fileName);
        pageBuilder.setType(PageType.PAGE_TYPE_NOTE);
        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);
        if (url != null)
            pageBuilder.setUrl(url);
        if (thumbnail != null)
            pageBuilder.setFileName(thumbnail);
        if (thumbnailUrl != null)
            pageBuilder.setThumbnailUrl(thumbnailUrl);
        if (duration > 0)
            pageBuilder.setDuration(duration);

        long timestamp = System.currentTimeMillis();
        pageBuilder.setCreatedTime(timestamp);
        pageBuilder.setUpdatedTime(timestamp);
        pageBuilder.setFileId(fileUuid);

        BoardPage pageModel = pageBuilder.build();
        infoBuilder.addPage(pageModel);

        BoardInfo boardInfo = infoBuilder.build();
        int result = core.getBoardRequests().createFile(boardInfo, fileUuid, isLocalOnly());
        if (result != 10000) {
            LOG3.error("create file failed, result=" + result);
            return null;
        }

        // return page group item
        PageGroupItem file = pageGroupsById.get(fileUuid);
        if (file == null) {
            LOG3.error("page group not created");
            return null;
        }
        file.setPage(pageModel, boardId);
        return file;
    }

    private String addPageGroupRequest(BoardInfoBuilder builder, String title, String fileName,
            PageNode parent) {
        return addPageGroupRequest(builder, title, fileName, null, parent);
    }

    /**
     * Adds the resource entry for a new page group to builder and returns its uuid, generating a
     * random one when uuid is null or empty. With a parent, the entry is wrapped in a page group
     * chained to its ancestors; without one it is set directly as the board's resource.
     */
    private String addPageGroupRequest(BoardInfoBuilder builder, String title, String fileName,
            String uuid, PageNode parent) {
        String fileUuid = uuid;

        if (StringUtils.isEmpty(fileUuid)) {
            fileUuid = UUID.randomUUID().toString();
        }

        ResourceEntryBuilder entryBuilder = ResourceEntry.newBuilder();
        entryBuilder.setUid(fileUuid);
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
                entryBuilder.setSequence(String.valueOf(100.0f + item.getPageGroupScale()));
            }
        }

        if (parent != null) {
            BoardPageGroupBuilder pgBuilder = BoardPageGroup.newBuilder();
            // A parent page id of 0 or less is left unset.
            if (parent.getPageId() > 0)
                pgBuilder.setPageId(parent.getPageId());
            pgBuilder.setTitle(parent.getTitle());
            pgBuilder.setResource(entryBuilder.build());
            builder.setPageGroup(buildParentChain(parent, pgBuilder).build());
        } else {
            builder.setResource(entryBuilder.build());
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
                    if (item.getFeedId() == feedItem.getFeedId()) {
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
            if (feedPage.hasResource()) {
                FileInfo resource = feedItem.getResource();
                if (resource == null
                        || StringUtils.isEmpty(feedPage.getResourceId())
                        || !resource.getResourceId().equals(feedPage.getResourceId()))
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
        if (feedPage == null || feedPage.hasResource())
            return;

        String key = feedPage.getClientUuid();
        List<FeedItem> pageFeeds = feedListsByPageKey.get(key);
        if (pageFeeds == null)
            return;

        FeedItem feedToRemove = null;
        for (FeedItem item : pageFeeds) {
            if (item.getFeedId() == feedItem.getFeedId()) {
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
            int pos = getPageCountOf(key);
            view.bind(page.getPageModel(), boardId, pos, getPageCount());
            view.update(detail);
        }
        commentsByKey.remove(key);
        pagesByUuid.remove(key);
        if (pagesById != null)
            pagesById.remove(detail.getId());
    }

    /**
     * Update page attributes of a loaded page view and the id index.
     */
    public void updatePage(PageItem page, BoardPage detail) {
        BasePage view = commentsByKey.get(page.getClientUuid());

        if (view != null) {
            int pos = getPageCountOf(page.getClientUuid());
            view.bind(page.getPageModel(), boardId, pos, getPageCount());
            view.update(detail);
        } else {
            LOG3.debug("page view not loaded, total=" + commentsByKey.size() + ", clientuuid="
                    + page.getClientUuid() + ", page=" + page);
        }

        // Only positive ids are indexed, and only once the id index exists.
        if (pagesById != null && detail.getId() > 0)
            pagesById.put(detail.getId(), page);

        // The listener hears of the update only for a locked page or one with a positive revision.
        if ((detail.isPageLocked() || detail.getRevision() > 0) && listener != null) {
            listener.onPageUpdated(page);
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
            if (core == null)
                return view;

            view = core.createPageView();
            view.attach(listener, this);
            int pos = getPageCountOf(key);
            view.bind(page.getPageModel(), boardId, pos, getPageCount());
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
            // The view is released before its map entry is removed.
            model.release();
            String key = model.getClientUuid();
            if (key != null)
                commentsByKey.remove(key);
            else
                LOG3.error("page model has null clientuuid");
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
            int pos = getPageCountOf(key);
            isFirst = pos == 0;
        }
        return isFirst;
    }

    @Override
    public List<PageItem> getHandles() {
        Vector<PageItem> handles = new Vector<PageItem>();

        int size = getPageCount();
        for (int i = 0; i < size; i++) {
            String uuid = getPageUuidAt(i);
            if (uuid != null) {
                PageItem file = pagesByUuid.size() > 0 ? pagesByUuid.get(uuid) : null;
                if (file == null) {
                    // A uuid with no indexed page is logged and skipped, so the result can be
                    // shorter than getPageCount().
                    LOG3.error("page not found, index=" + i + ", uuid=" + uuid);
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
        final String uuid = getPageUuidAt(0);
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
                synchronized (pageEntries) {
                    for (RankedItem pair : pageEntries) {
                        String uid = pair.getName();
                        if (uid == null)
                            continue;
                        PageItem page = pagesByUuid.get(uid);
                        if (matchesTask(page, group)) {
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

    public PageItem getPageById2(long pageId) {
        PageItem page = null;

        if (boardState != null && boardState.getBoard() != null) {
            // Relies on buildIdIndex() to leave pagesById non-null; every other use of the field
            // checks for null first.
            buildIdIndex();
            page = pagesById.get(pageId);
            // When the id index has no entry, the page is looked up in the board's page list by id
            // and then resolved through the uuid index. Null when neither finds it.
            if (page == null) {
                BoardPage entry = OfflineMerger.findBySequenceOrScan(
                        boardState.getBoard().getPageList(), pageId);
                if (entry != null && entry.hasUid()) {
                    page = pagesByUuid.get(entry.getUid());
                }
            }
        }

        return page;
    }

    public PageGroupItem getPageGroupById(long groupId) {
        if (boardState == null || boardState.getBoard() == null) {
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
            String uuid = resource.getSequence();
            if (uuid == null || uuid.length() == 0)
                continue;

            // Resources with a pending tag for their sequence are skipped here;
            // dispatchConversionStatus reports those with the caller's tag instead.
            HashMap<String, Object> tag = pendingConversionTags.get(uuid);
            if (tag != null)
                continue;

            String pageUuid = resource.getUid();
            if (pageUuid == null || pageUuid.length() == 0)
                continue;

            String mediaType = resource.getMimeType();
            // For an image resource, the reported uuid becomes that of the first image page with
            // the same source id. If none matches, the resource uid is kept.
            if (mediaType != null && mediaType.startsWith("image/")) {
                for (BoardPage page : pages) {
                    if (page.getType() == PageType.PAGE_TYPE_IMAGE
                            && page.getSourceId() == resource.getSourceId()) {
                        pageUuid = page.getUid();
                        break;
                    }
                }
            }

            switch (resource.getStatus()) {
            // Queued is only logged; the listener hears nothing until conversion starts.
            case BOARD_RESOURCE_STATUS_QUEUED:
                LOG3.debug("sequence=" + uuid + ", status=queued");
                break;

            case BOARD_RESOURCE_STATUS_CONVERTING:
                LOG3.debug("sequence=" + uuid + ", status=converting, page "
                        + resource.getCurrentPage() + " of " + resource.getTotalPages());
                if (listener != null) {
                    listener.onConversionProgress(resource.getCurrentPage(),
                            resource.getTotalPages(), pageUuid);
                }
                break;

            case BOARD_RESOURCE_STATUS_CONVERTED:
                LOG3.debug("sequence=" + uuid + ", status=converted");
                if (listener != null)
                    listener.onConversionDone((Object) pageUuid);
                break;

            // fall-through
            case BOARD_RESOURCE_STATUS_CONVERT_FAILED:
            // Keeping a resource unconverted is reported to the listener as a failure.
            case BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED:
                LOG3.debug("sequence=" + uuid + ", status=failed");
                if (listener != null) {
                    listener.onConversionFailed((Object) pageUuid);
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
        if (boardState == null || boardState.getBoard() == null) {
            return;
        }

        BoardInfo board = boardState.getBoard();
        if (board.getResourceCount() <= 0)
            return;
        List<FileInfo> resources = board.getResources();
        for (FileInfo entry : resources) {
            String uuid = entry.getUid();
            if (uuid == null || entry.equals(""))
                continue;
            HashMap<String, Object> tag = pendingConversionTags.get(uuid);
            if (tag != null) {
                // Tell the client app that a certain resource's status has changed
                Object clientTag = tag.get("tag");
                switch (entry.getStatus()) {
                case BOARD_RESOURCE_STATUS_QUEUED:
                    LOG3.debug("sequence=" + uuid + ", status=queued");
                    break;

                case BOARD_RESOURCE_STATUS_CONVERTING:
                    LOG3.debug("sequence=" + uuid + ", status=converting, page "
                            + entry.getCurrentPage() + " of " + entry.getTotalPages());
                    if (listener != null) {
                        listener.onConversionProgress(entry.getCurrentPage(), entry.getTotalPages(),
                                clientTag);
                    }
                    break;

                case BOARD_RESOURCE_STATUS_CONVERTED:
                    LOG3.debug("sequence=" + uuid + ", status=converted");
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
                    LOG3.debug("sequence=" + uuid + ", status=failed");
                    pendingConversionTags.remove(uuid);
                    if (listener != null) {
                        listener.onConversionFailed(clientTag);
                    }
                    break;

                default:
                    break;
                }

            }
        }
    }

}
